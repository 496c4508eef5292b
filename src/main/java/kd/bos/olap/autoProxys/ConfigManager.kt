/*
 * Reads key/value pairs from the config elements of an XML file and exposes them as typed settings
 * and as two task configurations. The constructor reads the two server addresses, the credentials
 * and the comparison flag through getConfMap, which parses the file and fills a map. The task
 * configurations are built when first read and then kept in their backing fields. addOrUpdateValue
 * parses the file again on its own, edits or appends one config element and writes the whole
 * document back to the same path.
 */
package kd.bos.olap.autoProxys

import org.apache.xalan.xsltc.trax.TransformerFactoryImpl
import org.apache.xerces.parsers.DOMParser
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**核对和同步任务都需要OLAP元数据服务IP和账号密码，以及副本同步任务的配置信息，统一使用ConfigManager对象获取配置 */
class ConfigManager(private val xmlFilePath: String) {
    /* 数据库1对应的应用服务 */
    private val serverIP1:String

    /* 数据库2对应的应用服务 */
    private val serverIP2:String

    /*数据库的登录账号和密码*/
    val user:Pair<String?, String?>

    /*是否执行核对任务*/
    val executeComparisonTask:Boolean

    /*ComparisonTask配置，延迟加载*/
    private var _comparisonTaskConfig:ComparisonTaskConfig? = null

    /**
     * Built on first read and cached. It throws a RuntimeException with no message when
     * executeComparisonTask is false, so callers must check that flag first, as toString does.
     * Each of the six numeric keys must be present and parse, or getConfigValue throws for that
     * key.
     */
    val comparisonTaskConfig: ComparisonTaskConfig
        get(){
            if(_comparisonTaskConfig!=null)
                return _comparisonTaskConfig!!
            if(!executeComparisonTask){
                throw java.lang.RuntimeException()
            }
            val config = ComparisonTaskConfig(serverIP1, serverIP2,
                getIntConfigValue("comparisonHour"),getIntConfigValue("comparisonMinute"), getIntConfigValue("comparisonSecond"),
                getLongConfigValue("comparisonTaskInterval"),
                getIntConfigValue("comparisonNumber"), getIntConfigValue("comparisonInterval")
                )
            _comparisonTaskConfig = config
            return config
        }

    /*SynchronizationTask配置，延迟加载*/
    private var _synchronizationTaskConfig: SynchronizationTaskConfig? = null
    val synchronizationTaskConfig: SynchronizationTaskConfig
        get(){
            if(_synchronizationTaskConfig!=null){
                return _synchronizationTaskConfig!!
            }
            // Only the two server addresses come from the file here; the other four arguments are
            // fixed values in the code.
            val config = SynchronizationTaskConfig(serverIP1, serverIP2,-1,0, 0, 300)
            _synchronizationTaskConfig = config
            return config
        }

    /**
     * Every value read here is required: a missing key or a bad value makes the constructor throw.
     * username and password are the exception, since they are read straight from the map and
     * become null when absent.
     */
    init {

        serverIP1 = getStringConfigValue("serverIP1")
        serverIP2 = getStringConfigValue("serverIP2")
        user = Pair(getConfMap()["username"], getConfMap()["password"])

        executeComparisonTask = getBoolConfigValue("executeComparisonTask")
    }

    /**
     * A missing key throws configManagerException_1. Any exception raised by transform is replaced
     * by configManagerException_2. Both carry the key. The result is typed Any, so each typed
     * wrapper below casts it.
     */
    private fun getConfigValue(key:String, transform:(value:String) -> Any): Any {
        val value = getConfMap()[key]
        if(value!=null){
            try {
                return transform.invoke(value)
            }catch (ex:Exception){
                throw Res.getRuntimeException(Res.configManagerException_2, key)
            }
        }else{
            throw Res.getRuntimeException(Res.configManagerException_1, key)
        }
    }

    private fun getStringConfigValue(key:String):String{
        return getConfigValue(key) { value -> value } as String
    }

    private fun getBoolConfigValue(key:String):Boolean{
        // Compares with "true" ignoring case. Any other text, such as "yes" or "1", gives false
        // instead of an error.
        return getConfigValue(key) { value -> value.compareTo("true", true) == 0 } as Boolean
    }
    private fun getIntConfigValue(key:String):Int{
        // For example, "12" gives 12, while "12.5" makes toInt throw, which is reported as
        // configManagerException_2.
        return getConfigValue(key) { value -> value.toInt() } as Int
    }

    private fun getLongConfigValue(key:String):Long{
        return getConfigValue(key) { value -> value.toLong() } as Long
    }

    /*xml文件中存储的配置值统一存放在该Map中*/
    private  var _confMap:HashMap<String,String>? = null

    /**读取xml文件中的配置信息 */
    private fun getConfMap(): HashMap<String, String> {
        if(_confMap!=null){
            return _confMap!!
        }
        val confMap = HashMap<String,String>()
        val xmlFile = Paths.toFile(xmlFilePath)
        if (!xmlFile.exists())
            throw RuntimeException("$xmlFilePath not found!")

        Paths.createInputStream(xmlFilePath).use { input ->
            // 使用 com.sun.org.apache.xerces.internal.parsers.DOMParser解析xml
            val parser = DOMParser()
            // 禁止加载外部实体
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            parser.parse(InputSource(input))
            val doc = parser.document
            val root = doc.documentElement
            // getElementsByTagName matches config elements at any depth under the root, not only
            // its direct children.
            val nodeList = root.getElementsByTagName("config")

            for (i in 0 until nodeList.length) {
                val ele = nodeList.item(i) as Element
                // Elements whose key attribute is missing or empty are skipped. A missing value
                // attribute is stored as an empty string. When a key repeats, the last element
                // wins.
                if ("" != ele.getAttribute("key")) {
                    confMap[ele.getAttribute("key")] = ele.getAttribute("value")
                }
            }
        }
        _confMap = confMap
        return confMap
    }


    /**设置xml文件中的配置
     * 若已存在键为key的配置，则将key对应的配置值设置为value
     * 若不存在则插入一个新的键为key，值为value的配置项
     */
    fun addOrUpdateValue(key:String, value:String) {
        val xmlFile = Paths.toFile(xmlFilePath)
        if (!xmlFile.exists())
            throw RuntimeException("$xmlFilePath not found!")

        Paths.createInputStream(xmlFilePath).use { input ->
            var isExist = false
            // 使用 com.sun.org.apache.xerces.internal.parsers.DOMParser解析xml
            val parser = DOMParser()
            // 禁止加载外部实体
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            parser.parse(InputSource(input))
            val doc = parser.document
            val root = doc.documentElement
            val nodeList = root.getElementsByTagName("config")

            for (i in 0 until nodeList.length) {
                val ele = nodeList.item(i) as Element
                val eleKey = ele.getAttribute("key")
                // Only the first element with the key is updated; any later duplicates keep their
                // old value.
                if ("" != eleKey && eleKey == key) {
                    ele.setAttribute("value",value)
                    isExist = true
                    break
                }
            }
            if(!isExist){
                // The new element goes at the end of the root, with a tab before it and a newline
                // after it, so it sits on its own indented line.
                val tabLine = doc.createTextNode("\t")
                root.appendChild(tabLine)
                val newParam:Element = doc.createElement("config")
                newParam.setAttribute("key", key)
                newParam.setAttribute("value", value)
                root.appendChild(newParam)
                val newLine = doc.createTextNode("\n")
                root.appendChild(newLine)
            }
            // The save runs inside the use block, so the input stream is still open while the same
            // path is rewritten.
            save(doc)
        }
    }

    private fun save(document: Document){
        val transformerFactoryImpl = TransformerFactoryImpl()
        // The transformer has no output properties set, so it copies the whole document unchanged
        // and overwrites xmlFilePath.
        val transformer = transformerFactoryImpl.newTransformer()
        val output = DOMSource(document)
        transformer.transform(output, StreamResult(xmlFilePath))
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("\n$synchronizationTaskConfig")
        // The comparison config is printed only when the flag is set, because its getter throws
        // otherwise.
        if(executeComparisonTask){
            strBuilder.append("\n$comparisonTaskConfig")
        }
        return strBuilder.toString()
    }
}
