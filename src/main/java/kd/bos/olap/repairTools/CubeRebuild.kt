/*
 * Opens an OLAP server on a local directory with an empty replication context and drives one cube
 * through a single session. Backup and recovery stream the cube to or from a file.
 * rebuildCubeByLog replays a command log line by line: metadata and computing commands run
 * directly. A save command takes the following lines, up to a blank line or the end of the file,
 * as its data. A failed command is printed and the replay continues; close releases the server.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.StringReader
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeRebuild(olapPath: String, private val cubeName: String) : Closeable {
    private val emptyContext = ReplicationContext(0, "")
    private val olapServer : OlapServer = OlapServer(olapPath, replicationContext = emptyContext)
    private val session = OlapSession(cubeName)

    fun recovery(backupFile : File) {
        val txtRecovery = "{\"type\":\"recovery.v1\",\"cubeName\":\"$cubeName\",\"source\":{\"type\":\"direct.v1\"}}"
        val cmdRecovery = JsonHelper.mapper.readValue(txtRecovery, RecoveryCommandInfo::class.java)
        Paths.createInputStream(backupFile).use { i ->
            olapServer.recovery(cmdRecovery, session, i)
        }
    }

    fun backup(backupFile : File) {
        val txtBackup = "{\"type\":\"backup.v1\",\"target\":{\"type\":\"direct.v1\"}}"
        val cmdBackup = JsonHelper.mapper.readValue(txtBackup, BackupCommandInfo::class.java)
        Paths.createOutputStream(backupFile).use { o ->
            olapServer.backup(cmdBackup, session, o)
        }
    }

    private fun compute(cmd: ComputingCommandInfo) {
        olapServer.computing(cmd, session)
    }

    private fun saveData(cmd: SaveCommandInfo, values : String) {
        StringReader(values).use {
            olapServer.write(cmd, BufferedReader(it), session)
        }
    }

    private fun updateMetaData(cmd: MetadataCommandInfo) {
        olapServer.updateMetadata(cmd, session)
    }

    /**
     * fromLine and toLine are 1-based and inclusive, and -1 means the start or end of the file;
     * progress is printed every printCount lines, so printCount must be positive.
     */
    fun rebuildCubeByLog(logFile: File, fromLine: Int = -1, toLine: Int = -1, printCount:Int)
    {
        val fileName = logFile.name
        println(Res.format(Res.CubeRebuild_1,fileName))
        val stream = Paths.createInputStream(logFile)
        stream.bufferedReader().use { reader ->
            //从指定行开始
            if (fromLine > 0) {
                for (j in 0 until fromLine - 1) {
                    if (reader.readLine() == null) {
                        println(Res.format(Res.CubeRebuild_2,fileName,fromLine))
                        return
                    }
                }
            }

            var command:CommandInfo? = null
            var line = reader.readLine()
            var lineNum = if (fromLine == -1) 1 else fromLine
            while (line != null) {
                if (lineNum % printCount == 0) {
                    println(Res.format(Res.CubeRebuild_3,fileName, lineNum))
                }

                // Captured before a save command moves lineNum past its data rows, so an error
                // still names the command's own line.
                val commandLine = lineNum
                try {
                    command = JsonHelper.mapper.readValue(line, CommandInfo::class.java)
                    when (command) {
                        is MetadataCommandInfo -> {
                            updateMetaData(command)
                        }

                        is ComputingCommandInfo -> {
                            compute(command)
                        }

                        is SaveCommandInfo -> {
                            val dataValues = StringBuilder()
                            // Data rows are read in full even when they run past toLine, because
                            // only the outer loop checks the limit.
                            var writerData = reader.readLine()
                            // Counts each data row read, plus the terminating blank line (the end
                            // of file is not a line, hence the step back below).
                            lineNum++

                            // data rows follow the command until an empty line or the end of the file
                            while (writerData != null && writerData.isNotEmpty()) {
                                if (lineNum % printCount == 0) {
                                    println(Res.format(Res.CubeRebuild_3,fileName, lineNum))
                                }
                                dataValues.append(writerData).append(System.lineSeparator())
                                writerData = reader.readLine()
                                lineNum++
                            }
                            if (writerData == null) lineNum--
                            saveData(command, dataValues.toString())
                        }

                        else -> throw Res.getRuntimeException(Res.CubeRebuildException_1,line)
                    }
                } catch (ex : Exception)
                {
                    // The rows of a failed save have already been consumed, so the replay resumes
                    // after its block.
                    println(Res.format(Res.CubeRebuild_4,fileName,commandLine, line))
                    println(ex.message)
                }
                lineNum++
                if (toLine == -1 || lineNum <= toLine) {
                    line = reader.readLine()
                } else {
                    break
                }
            }

            // Reaching the end of the file overshoots lineNum by one; this restores the last line
            // number, which the summary reports when toLine is -1.
            if (line == null)
                lineNum--

            println(Res.format(Res.CubeRebuild_5,fileName,
                if (fromLine == -1) 1 else fromLine,
                if (toLine == -1) lineNum else toLine))
        }

    }

    override fun close() {
        olapServer.close()
    }
}
