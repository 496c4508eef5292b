// Stand-in for the OLAP server library's cube tool: replays logs and redo files through the OlapServer
// stand-in and edits the cube folder's files (shared/stubs.md).
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.IntNode
import java.io.File
import java.util.Queue
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.readRedoRecords
import kd.bos.olapServer2.server.CubeFiles
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeTool {

    /** A command of a log: its first line, parsed when it parses, and, for a save, the rows after it. */
    private class LogCommand(val source: String, val lines: List<String>, val command: CommandInfo?)

    /**
     * Restores the backup (when given) into targetPath/cubeName, then applies the archived logs in
     * name order and the log. Each command is one version, counted from 1: the array on top of
     * OlapContext gets [start, end, current], and its fourth slot a message per failed command.
     */
    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String,
                           archiveLogPath: String?, stopWhenError: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val context = OlapContext.peek() as Array<Any?>?
        OlapServer(targetPath, ReplicationContext(0, "")).use { server ->
            val session = OlapSession(cubeName)
            if (backupFilePath.isNotBlank()) {
                File(backupFilePath).inputStream().use {
                    server.recovery(RecoveryCommandInfo().apply { this.cubeName = cubeName }, session, it)
                }
            }
            val archived = archiveLogPath?.let { File(it).listFiles()?.filter { f -> f.isFile }?.sortedBy { f -> f.name } }
            val commands = (archived.orEmpty() + File(transactionLogPath)).flatMap { readLog(it) }
            if (commands.isNotEmpty()) {
                context?.set(1, commands.size.toLong())
                context?.set(0, 1L)
            }
            commands.forEachIndexed { index, command ->
                context?.set(2, index + 1L)
                try {
                    apply(server, session, command.lines, command.command)
                } catch (ex: Exception) {
                    val message = "${command.source}: ${ex.message}"
                    @Suppress("UNCHECKED_CAST")
                    (context?.get(3) as Queue<String>?)?.add(message)
                    if (stopWhenError) throw RuntimeException(message, ex)
                }
            }
        }
    }

    private fun readLog(file: File): List<LogCommand> {
        val commands = mutableListOf<LogCommand>()
        file.bufferedReader().use { reader ->
            var lineNum = 0
            var line = reader.readLine()
            while (line != null) {
                lineNum++
                if (line.isNotEmpty()) {
                    val lines = mutableListOf(line)
                    val source = "${file.name}:$lineNum"
                    val command = parse(line)
                    if (command is SaveCommandInfo) {
                        var row = reader.readLine()
                        while (row != null && row.isNotEmpty()) {
                            lineNum++
                            lines.add(row)
                            row = reader.readLine()
                        }
                        if (row != null) lineNum++
                    }
                    commands.add(LogCommand(source, lines, command))
                }
                line = reader.readLine()
            }
        }
        return commands
    }

    private fun parse(line: String): CommandInfo? = try {
        CubeFiles.mapper.readValue(line, CommandInfo::class.java)
    } catch (ex: Exception) {
        null
    }

    /** Applies the command of lines[0], parsed here unless [parsed] is given; a line that does not parse fails. */
    private fun apply(server: OlapServer, session: OlapSession, lines: List<String>, parsed: CommandInfo? = null) {
        when (val command = parsed ?: CubeFiles.mapper.readValue(lines[0], CommandInfo::class.java)) {
            is MetadataCommandInfo -> server.updateMetadata(command, session)
            is SaveCommandInfo -> server.write(command, lines.drop(1).joinToString("\n").reader().buffered(), session)
            is ComputingCommandInfo -> server.computing(command, session)
            else -> throw RuntimeException("Command ${lines[0]} cannot be replayed")
        }
    }

    /**
     * Applies every redo record of the archive and the redo folder, each LSN once (the archive's
     * first), in LSN order, to databasePath/<cube>, and writes the last LSN as end LSN of
     * databasePath/olap.control.
     */
    fun totalTransactionLogRedo(redoPath: String, archiveLogPath: String?, databasePath: String) {
        val records = listOfNotNull(archiveLogPath, redoPath)
            .flatMap { redoFiles(it) }
            .flatMap { readRedoRecords(it) }
            .distinctBy { it.lsn }
            .sortedBy { it.lsn }
        OlapServer(databasePath, ReplicationContext(0, "")).use { server ->
            records.forEach {
                try {
                    apply(server, OlapSession(it.cube), it.command.lines())
                } catch (ex: Exception) {
                    throw RuntimeException("Redo of LSN ${it.lsn} failed: ${ex.message}", ex)
                }
            }
        }
        if (records.isNotEmpty()) {
            val controlPath = File(databasePath, "olap.control").path
            val tool = ReplicationTool()
            val control = tool.readOlapControl(controlPath)
            tool.updateOlapControl(controlPath, control?.first ?: 0L, records.last().lsn, control?.third ?: 0L)
        }
    }

    /** Sets every measure value of the cube's rows to fixedValue, 0 when null. */
    fun databaseDesensitization(cubePath: String, fixedValue: Int?) {
        val folder = File(cubePath)
        val measureCount = metadataOf(folder).measures.size
        val dataFile = File(folder, CubeFiles.DATA)
        if (!dataFile.isFile) return
        val rows = dataFile.readLines().filter { it.isNotEmpty() }.map { line ->
            val row = CubeFiles.mapper.readTree(line) as ArrayNode
            for (i in 0 until measureCount) {
                row.set(i, IntNode(fixedValue ?: 0))
            }
            CubeFiles.mapper.writeValueAsString(row)
        }
        dataFile.writeText(rows.joinToString("") { it + "\n" })
    }

    /** Writes metadata version 1. */
    fun downgradeMetadata(cubePath: String) {
        metadataOf(File(cubePath))
        File(cubePath, CubeFiles.VERSION).writeText("1")
    }

    /** Writes the three metadata files into toPath, the history cut to its last line. */
    fun reduceMetadataFile(fromPath: String, toPath: String) {
        File(fromPath, CubeFiles.METADATA).copyTo(File(toPath, CubeFiles.METADATA), true)
        File(fromPath, CubeFiles.VERSION).copyTo(File(toPath, CubeFiles.VERSION), true)
        val lastChange = File(fromPath, CubeFiles.HISTORY).readLines().lastOrNull { it.isNotEmpty() }
        File(toPath, CubeFiles.HISTORY).writeText(lastChange?.let { it + "\n" } ?: "")
    }

    fun exportMetadataToJson(metadataPath: String, jsonFilePath: String) {
        File(jsonFilePath).writeText(CubeFiles.metadataJson(metadataOf(File(metadataPath)), true))
    }

    /** Makes the file's metadata the cube's; optimize drops repeated members. */
    fun importMetadataFromJson(metadataPath: String, jsonFilePath: String, isOptimize: Boolean) {
        val metadata = CubeFiles.mapper.readValue(File(jsonFilePath), MetadataCommandInfo::class.java)
        if (isOptimize) {
            metadata.dimensions.forEach { it.members = it.members.distinct().toMutableList() }
        }
        CubeFiles.writeMetadata(File(metadataPath), metadata, metadata)
    }

    private fun metadataOf(folder: File) =
        CubeFiles.readMetadata(folder) ?: throw RuntimeException("$folder holds no ${CubeFiles.METADATA}")
}
