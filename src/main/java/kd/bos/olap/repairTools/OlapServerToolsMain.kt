/*
 * Runs maintenance and repair operations on an OLAP server's data directories, either from a
 * console menu or as one operation named on the command line. main chooses the mode. In the
 * non-interactive mode, reflection calls the named method and passes it the CommandLineParser, and
 * the method reads its inputs from the parser's positional function parameters. In the interactive
 * mode, the menus call the same methods with no parser, so they ask for each value on the console
 * through getParameter. The work itself is handed to CubeRebuild, CubeTool, ReplicationTool,
 * OLAPRepairTool, BitMapCheckTool, SlaveReplicationTools, IndicatorTools and FileTools, and every
 * step is reported with message texts from Res.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.SortedMap
import java.util.Timer
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.BitMapCheckTool
import kd.bos.olapServer2.tools.CubeTool
import kd.bos.olapServer2.tools.ReplicationTool

import kotlin.system.exitProcess

import org.apache.commons.io.FileUtils

/**
 * Singleton that holds every operation. Methods that take a nullable CommandLineParser can be
 * reached both from the menus and through reflection in main. The other methods run only from the
 * menus.
 */
object OlapServerToolsMain {

    /**
     * Working directory at startup. It is shown in the menus, used to find a database folder for
     * the startup check, and offered as the default root path for file transfers.
     */
    private val rootPath = System.getProperty("user.dir")

    /**
     * Separator used in getIndicators to build the default redoDir, backupDir and indicators paths
     * by joining strings.
     */
    private val fileSeparator = File.separator

    /**
     * Frames the start and end banners that getIndicators prints.
     */
    private const val SPLIT_LINE = "=========="

    @JvmStatic
    fun main(args: Array<String>) {
        // One parser serves both the startup check and, in the non-interactive mode, every
        // positional parameter that the chosen method reads later.
        val commandLineParser = CommandLineParser(args)

        //检测是否允许工具直接在database目录下执行
        val databaseFile = Paths.toFile(rootPath, "database")
        // The tool stops only when allowRunWithDatabase is given as "false" (in any letter case)
        // and a database folder exists under the working directory. If the argument is missing or
        // has any other value, the tool runs.
        val allowRunWithDatabaseStr = commandLineParser.getArg("allowRunWithDatabase")
        if (allowRunWithDatabaseStr != null &&
            allowRunWithDatabaseStr.equals("false", true) &&
            databaseFile.exists()
        ) {

            println(Res.olapServerToolsMain_1)

            // Returns normally instead of calling exitProcess, so the refusal is reported only by
            // the printed message.
            return
        }

        // A missing or empty function argument starts the console menus. Any other value is taken
        // as the exact name of a method of this object.
        val function = commandLineParser.getArg("function")
        //未指定动作，使用交互式启动
        if (function.isNullOrEmpty()) {
            interactiveMode()
        }
        //指定了动作，使用非交互式启动
        else {
            // getDeclaredMethod also finds private methods, so a value such as backup calls
            // backup(CommandLineParser). Only methods that declare exactly one CommandLineParser
            // parameter match this signature; any other name fails the lookup with
            // NoSuchMethodException. An exception thrown inside the called method reaches the
            // caller wrapped in InvocationTargetException.
            this.javaClass.getDeclaredMethod(function, CommandLineParser::class.java)
                .invoke(this, commandLineParser)
        }
    }

    /**
     * The first answer picks the older per-cube repair menu ("0") or the general tool menu ("1").
     * Any other answer, or the end of input, returns at once and the program ends.
     */
    private fun interactiveMode() {
        println(Res.format(Res.olapServerToolsMain_2, rootPath))

        val selectedTool = readLine()
        if (selectedTool == "0") {
            println(Res.olapServerToolsMain_3)

            // The older menu is bound to one cube for its whole session. An empty answer or the
            // end of input leaves without building a repair tool.
            val cubeName = readLine()
            if (cubeName.isNullOrEmpty()) {
                return
            }
            // A single OLAPRepairTool is built and reused by every choice in the loop below, so
            // state it keeps carries over between choices.
            val tool = OLAPRepairTool(rootPath, cubeName)

            while (true) {
                println(Res.format(Res.olapServerToolsMain_4, cubeName, rootPath))
                // Unrecognised choices are ignored and the menu is shown again; only "0" or the end
                // of input leaves the loop.
                when (readLine()) {
                    "0", null -> return
                    "1" -> this.recoveryV1(tool, rootPath, cubeName)
                    "2" -> this.unzipAndCopy(tool, rootPath)
                    "3" -> this.judgeTransaction(tool, rootPath)
                    "4" -> this.search(tool)
                    "5" -> this.execute(tool, rootPath)
                }
            }


        } else if (selectedTool == "1") {
            // Each menu number calls a method with no parser, so that method prompts for its own
            // inputs. As in the first menu, unknown answers show the menu again, and only "0" or
            // the end of input leaves.
            while (true) {
                println(Res.format(Res.olapServerToolsMain_5, rootPath))

                when (readLine()) {
                    "0", null ->
                        return

                    "1" -> this.backup()
                    "2" -> this.recovery()
                    "3" -> this.transactionLogRedo()
                    "4" -> this.totalBackup()
                    "5" -> this.totalRecovery()
                    "6" -> this.singleDatabaseDowngradeMetadata()
                    "7" -> this.allDatabaseDowngradeMetadata()
                    "8" -> this.readLSNControl()
                    "9" -> this.updateLSNControl()
                    "10" -> this.readOlapControl()
                    "11" -> this.updateOlapControl()
                    "12" -> this.parseRedo()
                    "13" -> this.databaseDesensitization()
                    "14" -> this.totalTransactionLogRedo()
                    "15" -> this.checkBitMap()
                    "16" -> this.getIndicators()
                    "17" -> this.reduceMetadataFile()
                    "18" -> this.exportMetadataToJson()
                    "19" -> this.importMetadataFromJson()
                    "20" -> this.packageTotalBackup()
                    "21" -> this.essentialFilesTransfer()
                    "22" -> this.remainingFilesTransfer()
                    "23" -> this.repairLSNControl()
                    "24" -> this.packageCubePBackup()
                }
            }
        }
    }


    /**
     * 从控制台接收参数
     *
     * @param message       提示信息
     * @param allowNull     是否允许为空
     * @param defaultValue  默认值
     */
    internal fun getParameter(message: String, allowNull: Boolean = false, defaultValue: String = ""): String {
        // The hint about entering Y/y is added only when a non-empty defaultValue is given.
        print(
            """
            |***$message${if (defaultValue != "") "(默认值为:$defaultValue，若使用默认值请输入Y/y)" else ""}***
            |""".trimMargin()
        )
        var parameter = readLine()

        // When empty answers are not allowed, the prompt repeats until something is typed. With
        // allowNull, an empty line is returned as "" and does not turn into the default; the
        // default comes back only for Y or y.
        while (!allowNull && parameter.isNullOrEmpty()) {
            // At the end of input nothing more can be asked, so the tool ends.
            if (parameter == null) exitProcess(1)
            println(Res.olapServerToolsMain_6)
            parameter = readLine()
        }

        // The check runs before the result is returned, so the literal text "Y" can never be
        // passed as a value. For example, with default "22", typing y yields "22". With an empty
        // default, typing Y yields "".
        return if (parameter == "Y" || parameter == "y") {
            defaultValue
        } else {
            // Reached with null only when allowNull is true and input has ended, which becomes an
            // empty string.
            parameter ?: ""
        }
    }

    /**
     * 从控制台接收Long值
     *
     * @param message 提示信息
     */
    private fun getLongParameter(message: String): Long? {
        // getParameter does not allow empty answers, so only text that does not parse reaches the
        // catch. For example, "12a" prints a message and returns null.
        val parameter = getParameter(message)
        return try {
            parameter.toLong()
        } catch (ex: NumberFormatException) {
            println(Res.olapServerToolsMain_7)
            // Callers write "?: return", so a bad number quietly abandons the whole operation
            // rather than asking again.
            null
        }
    }

    /**
     * 从控制台接收cube名
     */
    private var cubeName: String? = null

    /**
     * The cube name is cached on this object. Only backup, recovery and transactionLogRedo ask for
     * it, only the first such call in a process prompts, and later calls reuse the answer, because
     * nothing resets the field.
     */
    private fun getCubeName(): String {
        return cubeName ?: let {
            getParameter(Res.olapServerToolsMain_8).apply {
                cubeName = this
            }
        }
    }

    /**
     * 恢复旧版本
     *
     * @param tool 原工具
     * @param rootPath 根目录
     * @param cubeName cube名
     */
    private fun recoveryV1(tool: OLAPRepairTool, rootPath: String, cubeName: String) {
        // Shows the repair/repairOlap and backup/<cube> paths under the root before asking for
        // confirmation.
        println(
            Res.format(
                Res.olapServerToolsMain_9,
                Paths.get(rootPath, "repair", "repairOlap"),
                Paths.get(rootPath, "backup", cubeName),
                cubeName
            )
        )

        // Only Y or y (in any letter case) starts the restore. Any other answer, or the end of
        // input, returns to the menu with nothing changed.
        if (readLine()?.equals("Y", true) == true) {
            tool.recoveryLatestAndComplete()
        }
    }

    /**
     * 复制并解压日志
     *
     * @param tool 原工具
     * @param rootPath 根目录
     */
    private fun unzipAndCopy(tool: OLAPRepairTool, rootPath: String) {
        println(
            Res.format(
                Res.olapServerToolsMain_10,
                rootPath,
                Paths.get(rootPath, "serverLog"),
                Paths.get(rootPath, "transactionLog")
            )
        )

        // An empty line or the end of input skips the copy. Any other text is passed on unchanged
        // as the tool's argument.
        readLine()?.let {
            if (it.isNotEmpty()) {
                tool.copyLogToRepairDatabase(it)
            }
        }
    }

    /**
     * 判断事务
     *
     * @param tool 原工具
     * @param rootPath 根目录
     */
    private fun judgeTransaction(tool: OLAPRepairTool, rootPath: String) {
        println(Res.format(Res.olapServerToolsMain_11, Paths.get(rootPath, "repair")))

        val sure = readLine()
        // Checking both answers first also proves that sure is not null before the inner
        // comparison. Y passes true, N passes false, and anything else only prints a message.
        if (sure?.equals("Y", true) == true || sure?.equals("N", true) == true) {
            if (sure.equals("Y", true)) {
                tool.judgeTransaction(true)
            } else {
                tool.judgeTransaction(false)
            }
        } else {
            println(Res.olapServerToolsMain_12)
        }
    }

    /**
     * 检索日志
     *
     * @param tool 原工具
     */
    private fun search(tool: OLAPRepairTool) {
        println(Res.olapServerToolsMain_13)

        // Expects two space-separated tokens, and the second must be an integer. For example, "abc
        // 5" calls searchFromTransaction("abc", 5). A single token makes part[1] throw
        // IndexOutOfBoundsException, and a non-numeric second token throws NumberFormatException.
        readLine()?.let {
            val part = it.split(' ')
            if (it.isNotEmpty()) {
                tool.searchFromTransaction(part[0], part[1].toInt())
            }
        }
    }

    /**
     * 执行日志
     *
     * @param tool 原工具
     * @param rootPath 根目录
     */
    private fun execute(tool: OLAPRepairTool, rootPath: String) {
        println(Res.format(Res.olapServerToolsMain_14, Paths.get(rootPath, "repair"), Paths.get(rootPath, "repair", "repairOlap")))

        // Expects five space-separated tokens in the order text, integer, text, integer, integer.
        // For example, "a 1 b 2 3" becomes executeTransaction("a", 1, "b", 2, 3). Extra tokens are
        // ignored.
        readLine()?.let {
            val part = it.split(' ')
            if (it.isNotEmpty()) {
                tool.executeTransaction(
                        part[0], part[1].toInt(),
                        part[2], part[3].toInt(),
                        part[4].toInt()
                )
            }
        }
    }

    /**
     * 脱敏
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun databaseDesensitization(commandLineParser: CommandLineParser? = null) {
        val cubePath: String
        val fixedValue: String
        if (commandLineParser != null) {
            // Command-line order: index 0 is the cube path and index 1 is the fixed value.
            cubePath = commandLineParser.getFunctionParameter(0)
            fixedValue = commandLineParser.getFunctionParameter(1)
        } else {
            //提示信息
            println(Res.olapServerToolsMain_15)

            cubePath = getParameter(Res.olapServerToolsMain_16)

            //默认值逻辑取决于CubeTool.databaseDesensitization函数
            fixedValue = getParameter(Res.olapServerToolsMain_145, true)
        }

        // The cube path is shown again before the confirmation so the operator can check it.
        println(Res.format(Res.olapServerToolsMain_17, cubePath))

        // The confirmation is always read from the console, even when the method was started
        // through the function argument, so a non-interactive run still waits for input.
        val sure = readLine()

        if (sure?.equals("Y", true) == true) {
            val cubeTool = CubeTool()
            println(Res.format(Res.olapServerToolsMain_18, cubePath))
            // An empty or non-numeric fixed value becomes null through toIntOrNull, which leaves
            // the choice of value to CubeTool.
            cubeTool.databaseDesensitization(cubePath, fixedValue.toIntOrNull())
            println(Res.olapServerToolsMain_19)
        } else {
            println(Res.format(Res.olapServerToolsMain_20, cubePath))
        }
    }

    /**
     * 备份
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun backup(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val cubeName: String
        // Command-line order: index 0 is the cube name, index 1 the database path and index 2 the
        // backup folder.
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupPath = commandLineParser.getFunctionParameter(2)
        }
        //处理用户输入的参数
        else {
            //print信息
            println(Res.olapServerToolsMain_21)

            // Uses the cached cube name, so a second backup or recovery in the same session
            // targets the same cube without asking.
            cubeName = getCubeName()

            databasePath = getParameter(Res.olapServerToolsMain_22)

            backupPath = getParameter(Res.olapServerToolsMain_23)
        }

        //创建备份文件夹
        val backupDirectoryFile: File = Paths.toFile(backupPath)
        // mkdirs also creates missing parent folders, so a nested backup path can be used before
        // its first backup exists.
        if (!backupDirectoryFile.exists()) {
            backupDirectoryFile.mkdirs()
        }

        //备份逻辑
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            //生成备份文件名
            val currentTime = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
            // The name is the cube name, a hyphen, a 14-digit yyyyMMddHHmmss time and ".backup".
            // Two backups of the same cube in the same second get the same file name.
            val backupName = "$cubeName-$currentTime.backup"
            println(Res.format(Res.olapServerToolsMain_24, backupName))
            println(Res.format(Res.olapServerToolsMain_25, cubeName))

            val backupFile: File = Paths.toFile(backupPath, backupName)
            cubeRebuild.backup(backupFile)

            println(Res.format(Res.olapServerToolsMain_26, cubeName))
        }
    }

    /**
     * 恢复
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun recovery(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val cubeName: String
        val databasePath: String
        val backupFilePath: String
        // Command-line order: index 0 is the cube name, index 1 the database path and index 2 the
        // backup file to restore.
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
            backupFilePath = commandLineParser.getFunctionParameter(2)
        }
        //处理用户输入的参数
        else {
            //print信息
            println(Res.olapServerToolsMain_27)

            cubeName = getCubeName()

            databasePath = getParameter(Res.olapServerToolsMain_28)
            backupFilePath = getParameter(Res.olapServerToolsMain_29)
        }

        //检查备份文件
        val backupFile: File = Paths.toFile(backupFilePath)
        // A backup file that does not exist is reported before anything is restored.
        if (!backupFile.exists()) {
            throw Res.getRuntimeException(Res.fileToolsException_2, backupFilePath)
        }

        //恢复逻辑
        CubeRebuild(databasePath, cubeName).use { cubeRebuild ->
            println(Res.format(Res.olapServerToolsMain_30, cubeName))

            cubeRebuild.recovery(backupFile)

            println(Res.format(Res.olapServerToolsMain_31, cubeName))
        }
    }

    /**
     * 事务日志重做
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun transactionLogRedo(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val cubeName: String
        val targetPath: String
        val transactionLogPath: String
        val archiveLogPath: String
        val backupFilePath: String
        val errorMsgFilePath: String
        var stopWhenError: Boolean
        // In command-line order, the archive log path comes before the transaction log path, which
        // is the reverse of the prompt order below. stopWhenError is true only for the exact text
        // "1".
        if (commandLineParser != null) {
            cubeName = commandLineParser.getFunctionParameter(0)
            targetPath = commandLineParser.getFunctionParameter(1)
            archiveLogPath = commandLineParser.getFunctionParameter(2)
            transactionLogPath = commandLineParser.getFunctionParameter(3)
            backupFilePath = commandLineParser.getFunctionParameter(4)
            errorMsgFilePath = commandLineParser.getFunctionParameter(5)
            stopWhenError = commandLineParser.getFunctionParameter(6) == "1"
        }
        //处理用户输入的参数
        else {
            //print信息
            println(Res.olapServerToolsMain_32)

            cubeName = getCubeName()

            targetPath = getParameter(Res.olapServerToolsMain_33)
            transactionLogPath = getParameter(Res.olapServerToolsMain_34)
            // An empty archive path is allowed and later becomes null. The backup file path may
            // also be left empty.
            archiveLogPath = getParameter(Res.olapServerToolsMain_126, true)
            backupFilePath = getParameter(Res.olapServerToolsMain_35, true)
            // The default error file is errorMsg.txt inside the target path, made absolute. The
            // same path is shown in the prompt and used when the answer is empty.
            errorMsgFilePath = getParameter(Res.format(Res.olapServerToolsMain_36, Paths.get(targetPath, "errorMsg.txt").toAbsolutePath().toString()), true).let {
                if (it == "") {
                    Paths.get(targetPath, "errorMsg.txt").toAbsolutePath().toString()
                }else {
                    it
                }
            }
            // In interactive use an empty answer counts as "1", so stopping on the first error is
            // the default. Any other text turns it off.
            stopWhenError = false
            getParameter(Res.olapServerToolsMain_37, true).let {
                if (it == "" || it == "1") {
                    stopWhenError = true
                }
            }
        }
        println(Res.format(Res.olapServerToolsMain_38, cubeName))

        //事务日志重做逻辑
        val cubeTool = CubeTool()
        //context数组
        val context = arrayOf<Any?>(-1L, -1L, -1L, ConcurrentLinkedQueue<String>())

        //任务
        val task = TransactionRedoTask("Transaction log redo", errorMsgFilePath, context)
        val redoTimer = Timer()
        // The task runs on the Timer's own thread at once and then every 1000 ms while the redo
        // runs on the calling thread. That is why the queue in the shared context is a concurrent
        // one.
        redoTimer.schedule(task, 0, 1000)

        try {
            // push and pop are paired through the inner finally, so the context is removed from
            // OlapContext even when the redo throws.
            OlapContext.push(context)
            try {
                // Surrounding spaces are removed from the archive path, and a blank value is
                // passed as null.
                cubeTool.transactionLogRedo(targetPath, cubeName, backupFilePath, transactionLogPath, archiveLogPath.trim().let{ if(it.isEmpty()) null else it }, stopWhenError)
            } finally {
                OlapContext.pop(context)
            }
        } finally {
            //结束任务
            task.cancel()
            redoTimer.cancel()
        }

        // Printed only when the redo returned without an exception. A failure propagates after the
        // cleanup above.
        println(Res.format(Res.olapServerToolsMain_39, cubeName))
    }

    /**
     * 单库降低, 其中指定库的元数据
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun singleDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val cubePath: String
        if (commandLineParser != null) {
            cubePath = commandLineParser.getFunctionParameter(0)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_40)

            cubePath = getParameter(Res.olapServerToolsMain_41)
        }

        println(Res.olapServerToolsMain_42)

        // A failure is caught and its stack trace printed, and the closing message below is still
        // printed, so the operation always looks finished.
        val tool = CubeTool()
        try {
            tool.downgradeMetadata(cubePath)
        } catch (ex: Exception) {
            println(Res.olapServerToolsMain_43)
            ex.printStackTrace()
        }

        println(Res.olapServerToolsMain_44)
    }

    /**
     * 全库降低元数据
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun allDatabaseDowngradeMetadata(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val databasePath: String
        if (commandLineParser != null) {
            databasePath = commandLineParser.getFunctionParameter(0)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_45)

            databasePath = getParameter(Res.olapServerToolsMain_46)
        }

        // As with desensitization, the confirmation is read from the console in both modes. Only Y
        // or y (in any letter case) goes on.
        println(Res.format(Res.olapServerToolsMain_47, databasePath))

        val sure = readLine()
        if (sure?.equals("Y", true) == true) {
            println(Res.olapServerToolsMain_49)

            val tool = CubeTool()
            // Only direct subdirectories of the database path are treated, each as one cube.
            // listFiles gives null when the path is not a readable folder, and then nothing is
            // processed but the finish message still appears.
            val databaseList = Paths.toFile(databasePath).listFiles()
            databaseList?.forEach {
                if (it.isDirectory) {
                    // Each cube is caught on its own, so one failing cube is reported by name and
                    // the remaining cubes are still downgraded.
                    try {
                        tool.downgradeMetadata(it.path)
                    } catch (ex: Exception) {
                        println(Res.format(Res.olapServerToolsMain_50, it.name))
                        ex.printStackTrace()
                    }
                }
            }

            println(Res.olapServerToolsMain_51)
        } else {
            println(Res.olapServerToolsMain_48)
        }
    }

    /**
     * 获取主库的repl/lsn.control文件信息
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun readLSNControl(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val controlFilePath: String
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_52)

            controlFilePath = getParameter(Res.olapServerToolsMain_53)
        }

        val tool = ReplicationTool()
        // A null result means the control file gave no values. Otherwise the pair holds the
        // recovery start and end LSN in that order.
        val pair = tool.readLSNControl(controlFilePath)

        if (pair == null) {
            println(Res.format(Res.olapServerToolsMain_54, controlFilePath))
        } else {
            println("recoveryStartLSN = ${pair.first}, recoveryEndLSN = ${pair.second}")
        }
    }

    /**
     * 修改主库的repl/lsn.control文件信息
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun updateLSNControl(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            // On the command line a non-numeric LSN throws NumberFormatException. In interactive
            // use getLongParameter prints a message and the method returns without writing.
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_55)

            controlFilePath = getParameter(Res.olapServerToolsMain_56)

            recoveryStartLSN = getLongParameter(Res.olapServerToolsMain_57) ?: return

            recoveryEndLSN = getLongParameter(Res.olapServerToolsMain_58) ?: return
        }

        val tool = ReplicationTool()
        tool.updateLSNControl(controlFilePath, recoveryStartLSN, recoveryEndLSN)
        println(Res.olapServerToolsMain_59)
    }

    /**
     * 获取从库的olap/control文件信息
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun readOlapControl(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val controlFilePath: String
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_60)

            controlFilePath = getParameter(Res.olapServerToolsMain_61)
        }

        val tool = ReplicationTool()
        // The triple holds the recovery start LSN, recovery end LSN and checkpoint LSN, in the
        // order printed below.
        val triple = tool.readOlapControl(controlFilePath)

        if (triple == null) {
            println(Res.format(Res.olapServerToolsMain_62, controlFilePath))
        } else {
            println("recoveryStartLSN = ${triple.first}, recoveryEndLSN = ${triple.second}, checkPointLSN = ${triple.third}")
        }
    }

    /**
     * 修改从库的olap/control文件信息
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun updateOlapControl(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val controlFilePath: String
        val recoveryStartLSN: Long
        val recoveryEndLSN: Long
        val checkPointLSN: Long
        if (commandLineParser != null) {
            controlFilePath = commandLineParser.getFunctionParameter(0)
            // Command-line order: index 0 is the control file, then the start, end and checkpoint
            // LSNs. No value is written unless all three parse.
            recoveryStartLSN = commandLineParser.getFunctionParameter(1).toLong()
            recoveryEndLSN = commandLineParser.getFunctionParameter(2).toLong()
            checkPointLSN = commandLineParser.getFunctionParameter(3).toLong()
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_63)

            controlFilePath = getParameter(Res.olapServerToolsMain_61)

            recoveryStartLSN = getLongParameter(Res.olapServerToolsMain_57) ?: return

            recoveryEndLSN = getLongParameter(Res.olapServerToolsMain_58) ?: return

            checkPointLSN = getLongParameter(Res.olapServerToolsMain_64) ?: return
        }

        val tool = ReplicationTool()
        tool.updateOlapControl(controlFilePath, recoveryStartLSN, recoveryEndLSN, checkPointLSN)
        println(Res.olapServerToolsMain_59)
    }

    /**
     * 修改从库的olap/control文件信息
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun repairLSNControl(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val controlFilePath: String
        val redoFilePath: String
        if (commandLineParser != null) {
            //输出指令提示
            println(Res.olapServerToolsMain_139)

            // Command-line order: index 0 is the control file and index 1 the redo file. The tip
            // above is printed only on this path.
            controlFilePath = commandLineParser.getFunctionParameter(0)
            redoFilePath = commandLineParser.getFunctionParameter(1)
        }
        //用户输入
        else {
            controlFilePath = getParameter(Res.olapServerToolsMain_61)

            redoFilePath = getParameter(Res.olapServerToolsMain_66)
        }

        val tool = ReplicationTool()
        // Calls the updateOlapControl overload that takes a redo file path instead of explicit LSN
        // values.
        tool.updateOlapControl(controlFilePath, redoFilePath)
        println(Res.olapServerToolsMain_59)
    }

    /**
     * 将二进制redo文件解析成文本
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun parseRedo(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val redoPath: String
        val parseFilePath: String
        val startLSN: Long
        val endLSN: Long
        if (commandLineParser != null) {
            redoPath = commandLineParser.getFunctionParameter(0)
            parseFilePath = commandLineParser.getFunctionParameter(1)
            // Command-line order: index 0 is the redo source, index 1 the text output file, then
            // the start and end LSNs. Both bounds must parse before parsing begins.
            startLSN = commandLineParser.getFunctionParameter(2).toLong()
            endLSN = commandLineParser.getFunctionParameter(3).toLong()
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_65)

            redoPath = getParameter(Res.olapServerToolsMain_66)
            parseFilePath = getParameter(Res.olapServerToolsMain_67)

            startLSN = getLongParameter(Res.olapServerToolsMain_68) ?: return
            endLSN = getLongParameter(Res.olapServerToolsMain_69) ?: return
        }

        val tool = ReplicationTool()
        // The LSN range is passed before the two paths, which is the reverse of the order in which
        // they are read. The finish message repeats the range.
        tool.parseRedo(startLSN, endLSN, redoPath, parseFilePath)
        println(Res.format(Res.olapServerToolsMain_70, startLSN, endLSN))
    }

    /**
     * 全量备份
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun totalBackup(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val databasePath: String
        val backupPath: String
        if (commandLineParser != null) {
            // Command-line order: database path, then backup path. totalRecovery takes the same
            // two folders in the reverse order.
            databasePath = commandLineParser.getFunctionParameter(0)
            backupPath = commandLineParser.getFunctionParameter(1)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_71)

            databasePath = getParameter(Res.olapServerToolsMain_72)
            backupPath = getParameter(Res.olapServerToolsMain_73)
        }

        println(Res.olapServerToolsMain_74)

        val tool = ReplicationTool()
        tool.totalBackup(databasePath, backupPath)

        println(Res.olapServerToolsMain_75)
    }

    /**
     * cube备份打包
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun packageCubePBackup(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val backupPath: String
        val cubeName: String
        val date: String
        val targetPath: String
        if (commandLineParser != null) {
            backupPath = commandLineParser.getFunctionParameter(0)
            cubeName = commandLineParser.getFunctionParameter(1)
            // The date is passed through as typed, without being parsed here.
            date = commandLineParser.getFunctionParameter(2)
            targetPath = commandLineParser.getFunctionParameter(3)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_140)

            backupPath = getParameter(Res.olapServerToolsMain_128)
            cubeName = getParameter(Res.olapServerToolsMain_141)
            date = getParameter(Res.olapServerToolsMain_142)
            targetPath = getParameter(Res.olapServerToolsMain_130)
        }

        println(Res.olapServerToolsMain_143)

        val tool = ReplicationTool()
        tool.packageCubePBackup(backupPath, cubeName, date, targetPath)

        println(Res.olapServerToolsMain_144)
    }

    /**
     * 全量备份打包
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun packageTotalBackup(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val backupPath: String
        val totalBackupPath: String
        val targetPath: String
        if (commandLineParser != null) {
            // Command-line order: backup folder, total-backup folder, then the target path of the
            // package.
            backupPath = commandLineParser.getFunctionParameter(0)
            totalBackupPath = commandLineParser.getFunctionParameter(1)
            targetPath = commandLineParser.getFunctionParameter(2)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_127)

            backupPath = getParameter(Res.olapServerToolsMain_128)
            totalBackupPath = getParameter(Res.olapServerToolsMain_129)
            targetPath = getParameter(Res.olapServerToolsMain_130)
        }

        println(Res.olapServerToolsMain_131)

        val tool = ReplicationTool()
        tool.packageTotalBackup(backupPath, totalBackupPath, targetPath)

        println(Res.olapServerToolsMain_132)
    }

    /**
     * 全量恢复
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun totalRecovery(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val backupPath: String
        val databasePath: String
        if (commandLineParser != null) {
            // Command-line order: backup path first, then the database path to restore into.
            backupPath = commandLineParser.getFunctionParameter(0)
            databasePath = commandLineParser.getFunctionParameter(1)
        }
        //用户输入
        else {
            //输出指令提示
            println(Res.olapServerToolsMain_76)

            backupPath = getParameter(Res.olapServerToolsMain_77)
            databasePath = getParameter(Res.olapServerToolsMain_78)
        }

        println(Res.olapServerToolsMain_79)

        val tool = ReplicationTool()
        tool.totalRecovery(backupPath, databasePath)

        println(Res.olapServerToolsMain_80)
    }

    /**
     * 从库全量恢复阶段的事务重做流程
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun totalTransactionLogRedo(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val sourcePath: String
        val archiveLogPath: String
        val targetPath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
            // Command-line order: source path, archive log path, target path. As in
            // transactionLogRedo, a blank archive path, including an empty command-line value,
            // becomes null.
            archiveLogPath = commandLineParser.getFunctionParameter(1)
            targetPath = commandLineParser.getFunctionParameter(2)
        } else {
            //输出指令提示
            println(Res.olapServerToolsMain_81)

            sourcePath = getParameter(Res.olapServerToolsMain_82)
            archiveLogPath = getParameter(Res.olapServerToolsMain_126, true)
            targetPath = getParameter(Res.olapServerToolsMain_83)
        }

        println(Res.olapServerToolsMain_84)

        val cubeTool = CubeTool()
        cubeTool.totalTransactionLogRedo(sourcePath, archiveLogPath.trim().let{ if(it.isEmpty()) null else it }, targetPath)

        println(Res.olapServerToolsMain_85)
    }

    /**
     * 检查BitMap文件数量
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun checkBitMap(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val sourcePath: String
        if (commandLineParser != null) {
            sourcePath = commandLineParser.getFunctionParameter(0)
        } else {
            //输出指令提示
            println(Res.olapServerToolsMain_86)

            sourcePath = getParameter(Res.olapServerToolsMain_125)
        }

        println(Res.olapServerToolsMain_87)

        // Called directly on BitMapCheckTool without an instance, then the finish message is
        // printed.
        BitMapCheckTool.checkBitMap(sourcePath)

        println(Res.olapServerToolsMain_88)
    }

    /**
     * 指标收集
     */
    private fun getIndicators() {
       // On Windows the whole process ends with status 1, so choosing this option also ends an
       // interactive session.
       if(FileTools.checkIsWindows()){
            println(Res.olapServerToolsMain_89)
            exitProcess(1)
        }

        //olapDir
        val olapPath: String = getParameter(Res.olapServerToolsMain_90)
        //redoDir
        var redoPath: String = getParameter(Res.olapServerToolsMain_91, true)
        // isBlank also counts answers made only of spaces as empty. For example, with olapPath
        // /data/olap and an empty answer, redoPath becomes /data/olap/redoDir joined with the
        // platform separator.
        if (redoPath.isBlank()) {
            redoPath = olapPath + fileSeparator + "redoDir"
        }
        //backupDir
        var backupPath: String = getParameter(Res.olapServerToolsMain_92, true)
        if (backupPath.isBlank()) {
            backupPath = olapPath + fileSeparator + "backupDir"
        }
        // All three folders are checked before any output file is created.
        FileTools.checkFolderPath(olapPath)
        FileTools.checkFolderPath(redoPath)
        FileTools.checkFolderPath(backupPath)

        //resPath
        val defaultIndicatorDir = olapPath + fileSeparator + "indicators"
        // A blank answer uses the indicators folder under olapPath, creating it if needed and
        // returning its absolute path. Any other answer is kept as typed.
        val resPath: String = getParameter(Res.format(Res.olapServerToolsMain_93, defaultIndicatorDir), true).let {
            if (it.isBlank()) {
                Paths.toFile(defaultIndicatorDir)
                    .also {
                        if (!it.exists()) {
                            it.mkdirs()
                        }
                    }.absolutePath

            } else {
                it
            }
        }
        // Covers a path the operator typed in, which the default branch above does not create.
        if (!Paths.toFile(resPath).exists()) {
            Paths.toFile(resPath).mkdirs()
        }


        println("$SPLIT_LINE${Res.olapServerToolsMain_94}$SPLIT_LINE")

        //时间戳
        val currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        //总体指标文件
        val total = Paths.toFile(resPath, "indicator-$currentTime-total.txt").also {
            it.createNewFile()
        }
        //cube大小指标文件
        val cubeSize = Paths.toFile(resPath, "indicator-$currentTime-cubeSize.txt").also {
            it.createNewFile()
        }
        //redo指标文件
        val redoDate = Paths.toFile(resPath, "indicator-$currentTime-redoDate.txt").also {
            it.createNewFile()
        }
        //backup指标文件
        val backupDate = Paths.toFile(resPath, "indicator-$currentTime-backupDate.txt").also {
            it.createNewFile()
        }
        //平均指令数指标文件
        val commandsNumDate = Paths.toFile(resPath, "indicator-$currentTime-commandsNumDate.txt").also {
            it.createNewFile()
        }


        /*************************  指标计算逻辑  ****************************/
        val databaseDir = Paths.toFile(olapPath, "database").also {
            FileTools.checkFolderPath(it.absolutePath)
        }
        //库大小, 单位是字节
        val databaseSize = FileTools.getSize(databaseDir.absolutePath)
        //cube数量
        var cubeNum: Long = 0
        //日志数量
        var redoNum: Long = 0
        //备份大小数量, 单位是字节
        var backupSize: Long = 0
        //平均指令数数量
        var commandsNum: Long = 0

        // The four maps are built before any writing. Each output file then gets a header line and
        // one "key:value" line per map entry.
        val cubeSizeMap: Map<String, Long> = IndicatorTools.getAllCubeSize(databaseDir.absolutePath)
        val redoDateMap: Map<Int, Int> = IndicatorTools.getRedoNumMap(redoPath)
        val backupDateMap: SortedMap<Int, Long> = IndicatorTools.getBackupSizeMap(backupPath)
        val commandsNumDateMap: Map<Int, Int> = IndicatorTools.getCommandsNumMap(databaseDir.absolutePath)


        cubeSize.bufferedWriter().use {
            it.write(Res.olapServerToolsMain_95)
            it.newLine()
            cubeSizeMap.forEach { (k, v) ->
                it.write("$k:$v")
                it.newLine()
                // cubeNum counts map entries, one per cube, while the other three counters add up
                // values. For example, a redo map {1:3, 2:4} gives redoNum 7.
                cubeNum++
            }
        }

        redoDate.bufferedWriter().use {
            it.write(Res.olapServerToolsMain_96)
            it.newLine()
            redoDateMap.forEach { (k, v) ->
                it.write("$k:$v")
                it.newLine()
                redoNum += v
            }
        }

        backupDate.bufferedWriter().use {
            it.write(Res.olapServerToolsMain_97)
            it.newLine()
            backupDateMap.forEach { (k, v) ->
                it.write("$k:$v")
                it.newLine()
                backupSize += v
            }
        }

        commandsNumDate.bufferedWriter().use {
            it.write(Res.olapServerToolsMain_98)
            it.newLine()
            commandsNumDateMap.forEach { (k, v) ->
                it.write("$k:$v")
                it.newLine()
                commandsNum += v
            }
        }

        // The summary is written last because it needs the counters that the four loops above fill
        // in.
        total.bufferedWriter().use {
            it.write(Res.format(Res.olapServerToolsMain_99, cubeNum))
            it.newLine()
            it.write(Res.format(Res.olapServerToolsMain_100, databaseSize))
            it.newLine()
            it.write(Res.format(Res.olapServerToolsMain_101, redoNum))
            it.newLine()
            it.write(Res.format(Res.olapServerToolsMain_102, backupSize))
            it.newLine()
            it.write(Res.format(Res.olapServerToolsMain_103, commandsNum))
        }


        println("$SPLIT_LINE${Res.olapServerToolsMain_104}$SPLIT_LINE")
    }

    /**
     * 精简元数据文件
     */
    private fun reduceMetadataFile() {
        //用户输入
        val sourcePath: String = getParameter(Res.olapServerToolsMain_105)
        FileTools.checkFolderPath(sourcePath)

        //目标文件
        val targetFileList = listOf("cube.metaB2", "cube.metaE2", "cube.metaH2")
        // All three metadata files must exist, otherwise the method fails before anything is
        // copied or deleted.
        targetFileList.forEach {
            if (!Paths.toFile(sourcePath, it).exists()) {
                throw RuntimeException(Res.olapServerToolsMain_106)
            }
        }

        //备份
        println(Res.olapServerToolsMain_107)

        // The copy folder sits inside the source folder, and its name carries the time down to the
        // second. mkdir creates only this one level, which works because sourcePath has already
        // been checked.
        val backupDir = Paths.toFile(sourcePath, "meta_backup_" + SimpleDateFormat("yyyy_MMdd_HHmmss").format(Date()))
        backupDir.mkdir()

        // The copies are the input for the rebuild and the only way back if it fails, so they are
        // made before anything is deleted.
        targetFileList.forEach {
            FileUtils.copyFile(Paths.toFile(sourcePath, it), Paths.toFile(backupDir.absolutePath, it))
        }

        println(Res.format(Res.olapServerToolsMain_108, backupDir.absolutePath))

        //tryCatch，执行精简元数据文件的操作
        try {
            println(Res.olapServerToolsMain_109)

            val taskStartTime = System.currentTimeMillis()
            //delete
            targetFileList.forEach {
                // The originals are deleted before the rebuild, which reads from the backup folder
                // and writes new files into sourcePath.
                FileUtils.delete(Paths.toFile(sourcePath, it))
            }
            CubeTool().reduceMetadataFile(backupDir.absolutePath, sourcePath)
            val taskEndTime = System.currentTimeMillis()
            // On success the backup folder is kept, and the elapsed time in milliseconds is
            // reported.
            println(Res.format(Res.olapServerToolsMain_110, taskEndTime - taskStartTime))
        } catch (t: Throwable) {
            //move, over any file the rebuild had already written
            targetFileList.forEach {
                FileUtils.deleteQuietly(Paths.toFile(sourcePath, it))
                FileUtils.moveFile(Paths.toFile(backupDir.absolutePath, it), Paths.toFile(sourcePath, it))
            }
            //删除备份文件夹
            FileUtils.deleteDirectory(backupDir)

            throw Res.getRuntimeException(Res.olapServerToolsMain_111, t)
        }
    }

    /**
     * 导出元数据为json文件
     */
    private fun exportMetadataToJson() {
        val metadataPath = getParameter(Res.olapServerToolsMain_112)
        FileTools.checkFolderPath(metadataPath)

        val jsonFilePath = getParameter(Res.olapServerToolsMain_113)
        // A missing JSON file is created empty so the export can write into it.
        val jsonFile = Paths.toFile(jsonFilePath).also {
            if (!it.exists()) {
                it.createNewFile()
            }
        }

        println(Res.olapServerToolsMain_114)

        try {
            CubeTool().exportMetadataToJson(metadataPath, jsonFilePath)
            println(Res.olapServerToolsMain_115)
        } catch (t: Throwable) {
            // On failure the JSON file is deleted, whether this run created it or it existed
            // before.
            FileUtils.delete(jsonFile)
            throw Res.getRuntimeException(Res.olapServerToolsMain_116, t)
        }
    }

    /**
     * 导入元数据到metadata
     */
    private fun importMetadataFromJson() {
        val targetMetadataPath = getParameter(Res.olapServerToolsMain_117)
        FileTools.checkFolderPath(targetMetadataPath)

        val jsonPath = getParameter(Res.olapServerToolsMain_118)
        // Optimization is off only when the answer is exactly "0". An empty answer turns it on.
        val isOptimize = getParameter(Res.olapServerToolsMain_119, true) != "0"

        println(Res.olapServerToolsMain_120)

        try {
            CubeTool().importMetadataFromJson(targetMetadataPath, jsonPath, isOptimize)
            println(Res.olapServerToolsMain_121)
        } catch (t: Throwable) {
            throw Res.getRuntimeException(Res.olapServerToolsMain_122, t)
        }
    }

    /**
     * 传输全量恢复操作中需要的文件
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun essentialFilesTransfer(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val host: String
        val port: Int
        val username: String
        val localRootPath: String
        val remoteRootPath: String
        if (commandLineParser != null) {
            // Command-line order: host, port, user name, local root, remote root. A non-numeric
            // port throws NumberFormatException.
            host = commandLineParser.getFunctionParameter(0)
            port = commandLineParser.getFunctionParameter(1).toInt()
            username = commandLineParser.getFunctionParameter(2)
            localRootPath = commandLineParser.getFunctionParameter(3)
            remoteRootPath = commandLineParser.getFunctionParameter(4)
        }
        //用户输入
        else {
            host = getParameter(Res.olapServerToolsMain_133)
            // Empty answers are not allowed here, so the defaults 22, root and the working
            // directory are used only when Y or y is typed.
            port = getParameter(Res.olapServerToolsMain_134, false, "22").toInt()
            username = getParameter(Res.olapServerToolsMain_135, false, "root")
            localRootPath = getParameter(Res.olapServerToolsMain_136, false, rootPath)
            remoteRootPath = getParameter(Res.olapServerToolsMain_137, false, rootPath)
        }

        // The password is always read from the console, in both modes, after the other values.
        val password: String = getParameter(Res.olapServerToolsMain_138)

        val tools = SlaveReplicationTools()
        tools.essentialFilesTransfer(host, port, username, password, localRootPath, remoteRootPath)
    }

    /**
     * 传输从库全量恢复阶段重做事务中需要的文件
     *
     * @param commandLineParser 命令行参数对象
     */
    private fun remainingFilesTransfer(commandLineParser: CommandLineParser? = null) {
        //处理函数配置的参数
        val host: String
        val port: Int
        val username: String
        val localRootPath: String
        val remoteRootPath: String
        if (commandLineParser != null) {
            // Same order and parsing as in essentialFilesTransfer. Only the SlaveReplicationTools
            // method called differs.
            host = commandLineParser.getFunctionParameter(0)
            port = commandLineParser.getFunctionParameter(1).toInt()
            username = commandLineParser.getFunctionParameter(2)
            localRootPath = commandLineParser.getFunctionParameter(3)
            remoteRootPath = commandLineParser.getFunctionParameter(4)
        }
        //用户输入
        else {
            host = getParameter(Res.olapServerToolsMain_133)
            port = getParameter(Res.olapServerToolsMain_134, false, "22").toInt()
            username = getParameter(Res.olapServerToolsMain_135, false, "root")
            localRootPath = getParameter(Res.olapServerToolsMain_136, false, rootPath)
            remoteRootPath = getParameter(Res.olapServerToolsMain_137, false, rootPath)
        }

        // As in essentialFilesTransfer, the password is always read from the console, even when
        // the other values came from the command line.
        val password: String = getParameter(Res.olapServerToolsMain_138)

        val tools = SlaveReplicationTools()
        tools.remainingFilesTransfer(host, port, username, password, localRootPath, remoteRootPath)
    }

}
