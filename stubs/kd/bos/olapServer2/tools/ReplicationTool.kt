// Stand-in for the OLAP server library's replication tool: plain file work on the control files
// (repl/lsn.control: two longs, database/olap.control: three longs, DataOutputStream; a missing or
// short file reads as null), the redo files (see LSNUtil) and the backup folder. A full backup is a
// folder <backupDir>/<yyyyMMddHHmmss>total/ holding the database's cube folders; totalRecovery
// replaces the database folder's content with it. In packageTotalBackup the total folder is a name
// under backupDir (an absolute path is taken as is); the zip holds the folder under its own name.
package kd.bos.olapServer2.tools

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.readRedoRecords
import org.apache.commons.io.FileUtils

class ReplicationTool {

    fun readLSNControl(path: String): Pair<Long, Long>? =
        readLongs(path, 2)?.let { Pair(it[0], it[1]) }

    fun updateLSNControl(path: String, recoveryStartLSN: Long, recoveryEndLSN: Long) =
        writeLongs(path, recoveryStartLSN, recoveryEndLSN)

    fun readOlapControl(path: String): Triple<Long, Long, Long>? =
        readLongs(path, 3)?.let { Triple(it[0], it[1], it[2]) }

    fun updateOlapControl(path: String, recoveryStartLSN: Long, recoveryEndLSN: Long, checkPointLSN: Long) =
        writeLongs(path, recoveryStartLSN, recoveryEndLSN, checkPointLSN)

    /** Sets the end LSN to the last LSN of the newest redo file of redoDir, keeping the others. */
    fun updateOlapControl(path: String, redoDir: String) {
        val newest = redoFiles(redoDir).lastOrNull() ?: throw IOException("No redo file in $redoDir")
        val control = readOlapControl(path) ?: Triple(0L, 0L, 0L)
        updateOlapControl(path, control.first, LSNUtil.getRealLsnRangeByFile(newest).last, control.third)
    }

    /** Writes one line `lsn cube command` per record with start <= lsn <= end, in LSN order. */
    fun parseRedo(start: Long, end: Long, redoDir: String, outFile: String) {
        File(outFile).bufferedWriter().use { writer ->
            redoFiles(redoDir).flatMap { readRedoRecords(it) }.filter { it.lsn in start..end }.forEach {
                writer.write("${it.lsn} ${it.cube} ${it.command}")
                writer.newLine()
            }
        }
    }

    fun totalBackup(database: String, backupDir: String) {
        val name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "total"
        FileUtils.copyDirectory(File(database), File(backupDir, name))
    }

    fun totalRecovery(totalFolder: String, database: String) {
        require(File(totalFolder).isDirectory) { "$totalFolder is not a folder" }
        FileUtils.deleteDirectory(File(database))
        FileUtils.copyDirectory(File(totalFolder), File(database))
    }

    fun packageTotalBackup(backupDir: String, totalFolder: String, targetDir: String) {
        val folder = File(backupDir).resolve(totalFolder)
        require(folder.isDirectory) { "$folder is not a folder" }
        val files = folder.walkTopDown().filter { it.isFile }.map { "${folder.name}/${it.relativeTo(folder).invariantSeparatorsPath}" to it }
        zip(File(targetDir, "${folder.name}.zip"), files.toList())
    }

    fun packageCubePBackup(backupDir: String, cube: String, date: String, targetDir: String) {
        val files = File(backupDir, cube).listFiles { file -> file.isFile && file.name.contains(date) }.orEmpty()
        if (files.isEmpty()) throw IOException("No backup file of $cube holds $date in $backupDir")
        zip(File(targetDir, "$cube-$date.zip"), files.sortedBy { it.name }.map { it.name to it })
    }

    private fun zip(zipFile: File, entries: List<Pair<String, File>>) {
        zipFile.parentFile?.mkdirs()
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            entries.forEach { (name, file) ->
                zip.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun readLongs(path: String, count: Int): List<Long>? {
        val file = File(path)
        if (!file.isFile || file.length() < count * 8L) return null
        return DataInputStream(file.inputStream()).use { input -> List(count) { input.readLong() } }
    }

    private fun writeLongs(path: String, vararg values: Long) {
        DataOutputStream(File(path).outputStream()).use { output -> values.forEach { output.writeLong(it) } }
    }
}

/** The redo files of redoDir, in the order of the first LSN that names each. */
internal fun redoFiles(redoDir: String): List<File> =
    File(redoDir).listFiles { file -> file.isFile && file.name.endsWith(".redo") }.orEmpty()
        .sortedBy { it.nameWithoutExtension.replace("_", "").toLong(16) }
