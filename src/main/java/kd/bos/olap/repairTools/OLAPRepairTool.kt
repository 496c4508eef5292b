/*
 * Repairs one OLAP cube. It restores the newest backup, then gathers the server and transaction
 * logs into a repair folder, unzipping archived ones by date. It can check transaction logs for
 * broken statements, find a server-log statement in the transaction logs, and replay a chosen
 * range of them. The checking, searching and replaying methods all read the files that
 * copyLogToRepairDatabase places in repairPath, so it has to run first. One CubeRebuild, built on
 * repairOlapPath, serves both recovery and replay and is released by close.
 */
package kd.bos.olap.repairTools

import java.io.Closeable
import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.regex.Pattern
import java.util.zip.ZipFile

import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo

/**
 * OLAP数据库修复工具
 *
 * @param olapServerPath OLAPServer的路径，下级文件夹有serverLog、backup、transactionLog
 * @param cubeName 要修复的cube的名称
 */
class OLAPRepairTool(olapServerPath: String, private val cubeName: String) : Closeable {

    private val serverLogPath: String = Paths.get(olapServerPath, "serverLog").toString()

    /**
     * Backups are kept in a subfolder named after the cube, so only this cube's backups are seen.
     */
    private val backupPath: String = Paths.get(olapServerPath, "backup", cubeName).toString()

    private val repairPath: String = Paths.get(olapServerPath, "repair").toString()

    private val transactionLogPath: String = Paths.get(olapServerPath, "transactionLog").toString()

    /**
     * The rebuilt cube's folder sits inside repairPath, next to the copied logs.
     */
    private val repairOlapPath: String = Paths.get(repairPath, "repairOlap").toString()

    /**
     * Created once at construction and shared by recoveryLatestAndComplete and executeTransaction,
     * so replay continues on the cube that recovery restored.
     */
    private val cubeRebuild = CubeRebuild(repairOlapPath, cubeName)

    /**
     * 寻找backup文件夹下最新的备份进行恢复，并完成最大镜像
     */
    fun recoveryLatestAndComplete() {
        // 寻找backup文件夹下最新的备份，进行恢复
        val backupFiles = Paths.toFile(backupPath).listFiles()
            ?.filter { it.name.matches(Regex("^${Pattern.quote(cubeName)}-\\d{14}\\.backup")) }
            // 由新到旧排序
            ?.sortedWith { o1, o2 -> o2.name.compareTo(o1.name) }

        // listFiles gives null when the backup folder is missing or unreadable. An existing but
        // empty folder instead gives an empty list, and the loop below then does nothing and
        // prints nothing.
        if (backupFiles == null) {
            println(Res.format(Res.OLAPRepairTool_1, backupPath))
            return
        }

        // Names look like cube-yyyyMMddHHmmss.backup, so a descending name sort puts the newest
        // first. Each backup is tried in turn, and the first one whose recovery does not throw
        // ends the method. If every backup fails, only the stack traces are printed.
        for (file in backupFiles) {
            try {
                println(Res.format(Res.OLAPRepairTool_2, file.name))
                cubeRebuild.recovery(file)
                println("Recovery success.")
                return
            } catch (ex: Exception) {
                println("Recovery failed.")
                ex.printStackTrace()
            }
        }
    }

    /**
     * 将log等文件复制到修复文件夹
     *
     * @param start 包含start日志在内的状况，为null时所有，为格式为：yyyy-MM-dd
     */
    fun copyLogToRepairDatabase(start: String? = null) {
        // For each log kind, the dated archives are unpacked first and then the live log is
        // copied. All of them land flat in repairPath, where sortTransactionLog and
        // searchFromTransaction look for them.
        unzipLog(start, serverLogPath, repairPath, "olap_server_")
        copyLog(serverLogPath, repairPath, "olap_server.log")
        unzipLog(start, transactionLogPath, repairPath, "transaction_")
        copyLog(transactionLogPath, repairPath, "transaction.log")
    }

    private fun copyLog(fromPath: String, toPath: String, logName: String) {
        // The target file and its folders are created before the stream is opened, so a fresh
        // repair folder works.
        val toFile = Paths.toFile(toPath, logName)
        if (!toFile.exists()) {
            toFile.parentFile.mkdirs()
            toFile.createNewFile()
        }

        val output = Paths.createOutputStream(toFile)

        try {
            println(Res.format(Res.OLAPRepairTool_3, logName))
            // A missing source log is only reported. The method returns normally, so the other log
            // copies still run, and the finally block closes the output.
            java.nio.file.Files.copy(Paths.get(fromPath, logName), output)
            println("Completed！")
        } catch (e: Exception) {
            println(Res.format(Res.OLAPRepairTool_4, fromPath, logName, toPath))
            e.printStackTrace()
        } finally {
            output.close()
        }
    }

    private fun unzipLog(start: String?, fromPath: String, toPath: String, startWith: String) {
        // 进行日志文件解压
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // A null start means no lower date bound. A malformed start makes parse throw, which
        // propagates out of copyLogToRepairDatabase before any file is touched.
        val startDate = if (start == null) {
            null
        } else {
            dateFormat.parse(start)
        }

        Paths.toFile(fromPath).listFiles()?.forEach { zipFile ->
            val zipName = zipFile.name
            if (zipName.startsWith(startWith) && zipName.endsWith("zip")) {
                // The first yyyy-MM-dd in the name is the archive's date. For example,
                // olap_server_2011-06-01.0.zip is kept for start "2011-06-01" or earlier but
                // skipped for "2011-06-02". Archives without a date are always skipped.
                val fileDateTxt = Regex("\\d{4}-\\d{2}-\\d{2}").find(zipName)
                val fileDate = if (fileDateTxt == null) {
                    null
                } else {
                    dateFormat.parse(fileDateTxt.value)
                }
                if (fileDate != null && (startDate == null || fileDate >= startDate)) {
                    // Entry names inside the archive are decoded as GBK.
                    val zip = ZipFile(zipFile, Charset.forName("gbk"))
                    try {
                        val entries = zip.entries()
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            val zipEntryName = entry.name
                            val inputStream = zip.getInputStream(entry)
                            //指定文件名
                            val outPath = Paths.get(toPath, zipEntryName).toString()
                            // The entry's parent folder is created first, so entries stored under
                            // subpaths can be written.
                            val parentPath = outPath.substring(0, outPath.lastIndexOf(File.separator))
                            val file = Paths.toFile(parentPath)
                            if (!file.exists()) {
                                file.mkdirs()
                            }
                            //目录条目不输出文件
                            if (entry.isDirectory || Paths.toFile(outPath).isDirectory) {
                                continue
                            }
                            //输出文件路径信息
                            println(Res.format(Res.OLAPRepairTool_5, zipEntryName))
                            val out = Paths.createOutputStream(outPath)
                            // Both streams are closed even when the copy throws; the error only
                            // aborts the remaining entries of this zip.
                            inputStream.use { out.use {
                                val buffer = ByteArray(2048)
                                var len = inputStream.read(buffer)
                                while (len >= 0) {
                                    out.write(buffer, 0, len)
                                    len = inputStream.read(buffer)
                                }
                            } }
                            println("Completed！")
                        }
                    } catch (e: Exception) {
                        println(Res.format(Res.OLAPRepairTool_6, fromPath, zipName, toPath))
                        e.printStackTrace()
                    } finally {
                        zip.close()
                    }
                }
            }
        }
    }

    /**
     * 判断是否transaction.log是否有误，比如最后一个语句执行到一半停电
     *
     * @param showAllError
     * 出错后是否继续执行，比如如果有两个错，是结束掉还是继续执行，true为显示所有错误，false仅显示查询到的第一个错误
     */
    fun judgeTransaction(showAllError: Boolean) {
        // 对文件进行排序，transaction.log在最后，其余日志由旧到新
        var hasError = false
        // 加载并排序
        val list = sortTransactionLog(repairPath)
        // 判断日志是否有问题
        list?.forEach { file ->
            val fileName = file.name
            // lineNum is 1-based and advances on every readLine, including the data rows read
            // inside a save, so reported numbers match the file.
            var lineNum = 0
            println("--------------------------------")
            println(Res.format(Res.OLAPRepairTool_7, fileName))
            val stream = Paths.createInputStream(file)
            stream.bufferedReader().use {
                var line = it.readLine()
                lineNum++
                while (line != null) {
                    if (lineNum % 10000 == 0) {
                        println(Res.format(Res.OLAPRepairTool_8, fileName, lineNum))
                    }
                    try {
                        // Each statement line must parse as a CommandInfo. Metadata and computing
                        // statements need nothing more, while any other type is thrown as an error
                        // and reported below.
                        val info = JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                        // 仅判断元数据、取值、查询、计算语句的Json，写值的，要把出错行的Json找出来
                        when (info) {
                            is MetadataCommandInfo, is ComputingCommandInfo -> {
                            }
                            is SaveCommandInfo -> {
                                // 取下一行
                                var writerData = it.readLine()
                                lineNum++
                                while (true) {
                                    // A save's data rows run until a blank line or the end of
                                    // file. The blank line is consumed here, and the outer loop
                                    // then reads the next statement.
                                    if (writerData == null) {
                                        break
                                    }
                                    if (writerData.isEmpty()) {
                                        break
                                    }
                                    if (lineNum % 10000 == 0) {
                                        println(Res.format(Res.OLAPRepairTool_8, fileName, lineNum))
                                    }
                                    // A complete row ends with ']'. A row cut off mid-write, for
                                    // example by a power loss, fails this test and is printed with
                                    // its line number.
                                    if (writerData.endsWith(']')) {
                                        // 没问题
                                        writerData = it.readLine()
                                        lineNum++
                                        continue
                                    }
                                    hasError = true
                                    println("$fileName : $lineNum : $writerData")
                                    // Returning here leaves the whole method, skipping the
                                    // remaining files and the final summary; use still closes the
                                    // reader.
                                    if (!showAllError) {
                                        // 仅选择显示第一个
                                        return
                                    }
                                    // The rows after a broken one still belong to this save.
                                    writerData = it.readLine()
                                    lineNum++
                                }
                            }
                            else -> throw RuntimeException("Unrecognized statement: $line")
                        }
                    } catch (ex: Exception) {
                        // A line that does not parse, or has an unrecognized type, is reported
                        // with its number, and with showAllError the scan goes on from the next
                        // line.
                        hasError = true
                        println("$fileName : $lineNum : $line")
                        if (!showAllError) {
                            // 仅选择显示第一个
                            return
                        }
                    }
                    line = it.readLine()
                    lineNum++
                }
                println(Res.format(Res.OLAPRepairTool_9, fileName))
            }
        }
        // The all-clear message prints only when no file reported an error.
        if (!hasError) {
            // transaction.log没有问题
            println(Res.format(Res.OLAPRepairTool_10))
        }
    }

    /**
     * 根据serverLog的语句去transaction.log里查询对应的log语句
     *
     * @param serverLogName serverLog日志的名称，类似olap_server.log、olap_server_2011-06-01.0.log
     * @param targetLine 要寻找的serverLog日志所属的行
     */
    fun searchFromTransaction(serverLogName: String, targetLine: Int) {
        // Only server logs can be searched; the name must start with olap_server.
        if (!serverLogName.startsWith("olap_server")) {
            println(Res.format(Res.OLAPRepairTool_11))
            return
        }

        val serverLogFile = Paths.toFile(repairPath, serverLogName)
        var serverLog: String
        var date: String
        var lineNum: Int

        // 读取serverLog
        var line: String?
        // 分别记录行数，以及查找的语句所属的日期，比如2011-06-01
        Paths.createInputStream(serverLogFile).bufferedReader().use {
            line = it.readLine()
            lineNum = 1
            // Reads forward until the target line, counting from 1. If the file is shorter, line
            // ends as null and is rejected below.
            while (line != null && lineNum != targetLine) {
                line = it.readLine()
                lineNum++
            }
            // The line must start with a date and be an INFO line from one of the three command
            // executors. It must also name this cube after "- " and contain a '{'.
            if (line == null || !line.contains(Regex(
                    "^\\d{4}-\\d{2}-\\d{2}.+INFO.+(?=HttpComputingCommandExecutor|HttpMetaCommandExecutor|HttpWriteCommandExecutor).+- ${Pattern.quote(cubeName)}.+\\{"
                ))
            ) {
                //如果查询到的第一个不是执行语句，则报错
                println(Res.format(Res.OLAPRepairTool_12, cubeName))
                println("$serverLogName : $lineNum : $line")
                return
            }
            // The JSON runs from the first '{' to the end of the line. The date is the line's
            // first ten characters, for example "2011-06-01", and it picks the first transaction
            // log to search.
            val startChar = line.indexOf("{")
            // 如此查询到的是json语句
            serverLog = line.substring(startChar)
            date = line.substring(0, 10)

            // json解析验证
            try {
                // Json解析验证
                JsonHelper.mapper.readValue(serverLog, CommandInfo::class.java)
            } catch (ex: Exception) {
                // Json解析有问题时候
                println(Res.format(Res.OLAPRepairTool_13, serverLogName, lineNum))
                println(line)
                // The parse error is printed with the line and then rethrown to the caller.
                throw ex
            }
        }

        val transactionList = sortTransactionLog(repairPath)
        if (transactionList == null) {
            println(Res.format(Res.OLAPRepairTool_14, repairPath))
            return
        }
        var resultCount = 0
        // 是否开始逐行查询
        var isStart = false
        for (file in transactionList) {
            // Files are in oldest-to-newest order, with transaction.log last. Files before the
            // first one whose name contains the date are skipped, and every file from there on is
            // searched. transaction.log always starts the search if it is reached.
            if (!isStart) {
                // 查询到第一个时间戳对应的log文件，否则继续
                if (!file.name.contains(date) && file.name != "transaction.log") {
                    continue
                }
                // 到达这里说明开始查询某个log文件了
                isStart = true
            }
            Paths.createInputStream(file).bufferedReader().use {
                line = it.readLine()
                lineNum = 1
                while (line != null) {
                    // 缺省行跳过
                    while (line != null && (line.equals("") || line.first() == '[')) {
                        line = it.readLine()
                        lineNum++
                    }
                    // A match is exact string equality with the server log's JSON. Every match is
                    // counted and reported, not just the first.
                    if (line != null && line == serverLog) {
                        resultCount++
                        println(Res.format(Res.OLAPRepairTool_15, file.name, lineNum))
                    }
                    line = it.readLine()
                    lineNum++
                }
            }
        }
        if (resultCount == 0) {
            // 没查询到结果
            println(Res.format(Res.OLAPRepairTool_16))
        } else {
            // 查询到结果
            println(Res.format(Res.OLAPRepairTool_17, resultCount))
        }
    }

    /**
     * 还原cube到执行transaction.log
     *
     * @param fromFileName 开始执行的transaction.log文件名，null则表示从头开始
     * @param fromLine 包含fromLine行在内的起始执行行，-1表示从头开始
     * @param toFileName
     * 最后执行的transaction.log文件名，如果与fromFileName为同一个文件，则忽略此项，如果为null，则表示直到相比于fromFileName的最后一个文件
     * @param toLine 包含toLine行在内的最后一个执行行，-1表示执行到最后一行
     */
    fun executeTransaction(fromFileName: String? = null, fromLine: Int = -1, toFileName: String? = null, toLine: Int = -1, printCount: Int) {
        // With a null fromFileName, replay starts from the first sorted file. If fromFileName
        // names no file, nothing is replayed.
        var isStartExecute = fromFileName == null
        val logs = sortTransactionLog(repairPath)
        if (logs == null) {
            // 没有查询到transaction.log文件
            println(Res.format(Res.OLAPRepairTool_18, repairPath))
            return
        }
        for (file in logs) {
            if (!isStartExecute) {
                if (file.name != fromFileName) {
                    continue
                }
                isStartExecute = true
                // In the starting file, replay begins at fromLine. It stops at toLine and ends the
                // loop when this is also the last file; otherwise it runs to the file's end.
                if (file.name != toFileName) {
                    // fromLine开始
                    cubeRebuild.rebuildCubeByLog(file, fromLine, -1, printCount)
                    continue
                } else {
                    cubeRebuild.rebuildCubeByLog(file, fromLine, toLine, printCount)
                    break
                }
            } else {
                // Later files replay from their first line. If toFileName is null or never
                // matches, every remaining file, through transaction.log, is replayed in full.
                if (file.name != toFileName) {
                    // toLine为最后一行
                    cubeRebuild.rebuildCubeByLog(file, -1, -1, printCount)
                    continue
                } else {
                    cubeRebuild.rebuildCubeByLog(file, -1, toLine, printCount)
                    break
                }
            }
        }
    }

    /**
     * Only names starting with "transaction" are kept, and transaction.log always sorts last as
     * the live log.
     */
    private fun sortTransactionLog(logPath: String): List<File>? =
        Paths.toFile(logPath).listFiles()?.filter { it.name.startsWith("transaction") }?.sortedWith { o1, o2 ->
            // 对transaction对日志排序
            val o1Name = o1.name
            val o2Name = o2.name
            if (o1Name == "transaction.log") {
                return@sortedWith 1
            } else if (o2Name == "transaction.log") {
                return@sortedWith -1
            }
            // Other names are split on '.'. The first part is compared as text, then the second
            // part as a number, so transaction_2011-06-01.2.log comes before
            // transaction_2011-06-01.10.log.
            val o1Split = o1Name.split(".")
            val o2Split = o2Name.split(".")
            val dateCompare = o1Split[0].compareTo(o2Split[0])
            if (dateCompare != 0) {
                return@sortedWith dateCompare
            }
            Integer.parseInt(o1Split[1]).compareTo(Integer.parseInt(o2Split[1]))
        }

    /**
     * Releases the shared CubeRebuild, so no recovery or replay should run after this.
     */
    override fun close() {
        this.cubeRebuild.close()
    }
}
