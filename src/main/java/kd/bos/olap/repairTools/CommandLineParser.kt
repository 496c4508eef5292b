/*
 * Parses arguments of the form -key:value or /key:value into a map, accepting only keys that have
 * a default. Lookups read that map and fall back to the defaults. The comma-separated
 * functionParameters value is split on first indexed access and cached.
 */
package kd.bos.olap.repairTools

class CommandLineParser(args: Array<String>) {
    /**
     * Serves both as the list of accepted keys and as the fallback values for keys not given on
     * the command line.
     */
    private val defaultArg = object : HashMap<String, String>() {
        init {
            put("allowRunWithDatabase", "false")
            put("function", "")
            put("functionParameters", "")
        }
    }

    private val argMap = HashMap<String, String>()
    private var functionParameters: Array<String>? = null

    init {
        var index = 0
        while (index < args.size) {
            val arg = args[index]
            if (arg[0] != '-' && arg[0] != '/') {
                throw UnsupportedOperationException(String.format("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX", arg))
            }

            // The first colon splits key from value, so "/functionParameters:a:b" yields the value
            // "a:b". A colon at index 1 means an empty key and a colon at the end means an empty
            // value; both are rejected.
            val splitIndex = arg.indexOf(":")
            if (splitIndex == -1 || splitIndex == 1 || splitIndex + 1 == arg.length) {
                throw UnsupportedOperationException(String.format("Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX", arg))
            }

            val key = arg.substring(1, splitIndex)
            val value = arg.substring(splitIndex + 1, arg.length)
            if (!defaultArg.containsKey(key)) {
                throw UnsupportedOperationException(String.format("Parameter %s is wrong, no parameter named %s", arg, key))
            }

            // Each key may appear only once; a repeated key raises an error instead of replacing
            // the earlier value.
            if (argMap.containsKey(key)) {
                throw UnsupportedOperationException(String.format("Multiple arguments named %s are not allowed on the command line", key))
            }
            argMap[key] = value
            index++
        }
    }

    fun getArg(argKey: String): String? {
        return argMap[argKey] ?: defaultArg[argKey]
    }

    fun getFunctionParameter(index: Int): String {
        if (functionParameters == null) {
            val strParameters = getArg("functionParameters") ?: throw RuntimeException("No parameters set")
            // The split runs once and is then cached, so "a,b" gives "a" at index 0 and "b" at
            // index 1.
            functionParameters = strParameters.split(",").toTypedArray()
        }

        if (index < 0 || index >= functionParameters!!.size) {
            throw RuntimeException("The ${index}th parameter has not been set")
        }

        return functionParameters!![index]
    }
}
