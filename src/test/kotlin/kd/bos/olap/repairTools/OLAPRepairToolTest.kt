/*
 * Runs OLAPRepairTool for cube "sales" over a temporary root that holds backup, serverLog,
 * transactionLog and repair folders, and captures what it prints. Helpers write plain files and
 * zips. The tests check recovery from backups, copying logs into repair, judging, searching and
 * replaying transaction logs, and the order in which logs are taken. Restored cube files land
 * under repair/repairOlap/sales.
 */
package kd.bos.olap.repairTools

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OLAPRepairToolTest {
    @TempDir
    lateinit var root: File

    /**
     * A metadata.v1 record; several tests put it first in a log so that later saves have a cube to
     * write to.
     */
    private val meta = """{"type":"metadata.v1","dimensions":[{"name":"Region","members":["east"]}],"measures":["Amount"]}"""

    private fun file(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun zip(path: String, vararg entries: Pair<String, String>) {
        ZipOutputStream(File(root, path).apply { parentFile.mkdirs() }.outputStream()).use { z ->
            entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }

    /** Runs [job] on a tool for cube "sales" and returns what it printed. */
    private fun run(job: (OLAPRepairTool) -> Unit): String {
        val old = System.out
        val out = ByteArrayOutputStream()
        // System.out is swapped for a buffer and restored in the finally block, even when the job
        // throws. use closes the tool.
        System.setOut(PrintStream(out, true))
        try {
            OLAPRepairTool(root.path, "sales").use(job)
        } finally {
            System.setOut(old)
        }
        return out.toString()
    }

    private fun cube(name: String) = File(root, "repair/repairOlap/sales/$name")

    @Test
    fun recoveryV1RestoresNewestBackupAndFallsBackWhenItIsBroken() {
        // Backup names carry a fourteen-digit timestamp. The newest one is not a zip, and the last
        // file's name has too few digits to count as a backup.
        zip("backup/sales/sales-20240101000000.backup", "cube.data" to "[1.0,\"old\"]\n")
        zip("backup/sales/sales-20240301000000.backup", "cube.data" to "[2.0,\"new\"]\n", "cube.metaH2" to "2")
        file("backup/sales/sales-20240501000000.backup", "not a zip")
        file("backup/sales/sales-2024.backup", "not a backup name")

        val out = run { it.recoveryLatestAndComplete() }

        // Backups are tried newest first. After the broken one fails, the next one succeeds, so
        // the oldest is never tried.
        assertEquals(listOf("sales-20240501000000.backup", "sales-20240301000000.backup"),
            Regex("Recovering from backup (\\S+)\\.\\.\\.").findAll(out).map { it.groupValues[1] }.toList())
        assertTrue(out.contains("Recovery failed.\n") && out.trimEnd().endsWith("Recovery success."), out)
        // The restored data and metaH2 come from the second-newest backup.
        assertEquals("[2.0,\"new\"]\n", cube("cube.data").readText())
        assertEquals("2", cube("cube.metaH2").readText())
    }

    @Test
    fun unzipAndCopyTakesZipsFromTheStartDateAndTheLiveLogs() {
        // The zip dated before the start date is skipped, the zips dated on or after it are
        // unzipped, and the live logs are copied as they are.
        zip("serverLog/olap_server_2024-06-01.0.zip", "olap_server_2024-06-01.0.log" to "s1")
        zip("transactionLog/transaction_2024-05-31.1.zip", "transaction_2024-05-31.1.log" to "old")
        zip("transactionLog/transaction_2024-06-02.1.zip", "transaction_2024-06-02.1.log" to "t2")
        file("serverLog/olap_server.log", "live server")
        file("transactionLog/transaction.log", "live transaction")

        run { it.copyLogToRepairDatabase("2024-06-01") }

        val repair = File(root, "repair")
        // Only the extracted .log files and the live logs land in repair; no zip is kept there.
        assertEquals(listOf("olap_server.log", "olap_server_2024-06-01.0.log", "transaction.log", "transaction_2024-06-02.1.log"),
            repair.list()!!.sorted())
        assertEquals("s1", File(repair, "olap_server_2024-06-01.0.log").readText())
        assertEquals("t2", File(repair, "transaction_2024-06-02.1.log").readText())
        assertEquals("live server", File(repair, "olap_server.log").readText())
        assertEquals("live transaction", File(repair, "transaction.log").readText())
    }

    @Test
    fun judgeTransactionReportsBrokenLinesAllOrTheFirst() {
        // Lines: 1 metadata, 2 to 3 a save block, 4 a blank line that ends the block, 5 an unknown
        // type, 6 to 7 another save, and 8 a row cut off without a newline.
        file("repair/transaction.log", "$meta\n{\"type\":\"save.v1\"}\n[1.0,\"east\"]\n\n{\"type\":\"bogus.v1\"}\n" +
            "{\"type\":\"save.v1\"}\n[2.0,\"east\"]\n[3.0,\"ea")

        val all = run { it.judgeTransaction(true) }
        val first = run { it.judgeTransaction(false) }

        val bad = listOf("transaction.log : 5 : {\"type\":\"bogus.v1\"}", "transaction.log : 8 : [3.0,\"ea")
        assertEquals(bad, all.lines().filter { it.startsWith("transaction.log :") })
        assertEquals(bad.take(1), first.lines().filter { it.startsWith("transaction.log :") })
        assertFalse(all.contains("No errors found"))
    }

    @Test
    fun searchFindsTheServerLogCommandFromItsDateOn() {
        val cmd = """{"type":"computing.v1","script":"x"}"""
        file("repair/olap_server.log", "2024-06-02 08:00:00.000 INFO [t] Startup - started\n" +
            "2024-06-02 08:00:01.000 INFO [t] HttpComputingCommandExecutor - sales : $cmd\n")
        // This log holds the same command but is dated before the server log line, so the search
        // skips it.
        file("repair/transaction_2024-06-01.1.log", "$cmd\n")
        file("repair/transaction_2024-06-02.1.log", "{\"type\":\"save.v1\"}\n[1.0,\"east\"]\n\n$cmd\n")
        file("repair/transaction.log", "$meta\n$cmd\n")

        val found = run { it.searchFromTransaction("olap_server.log", 2) }
        val notCommand = run { it.searchFromTransaction("olap_server.log", 1) }

        assertEquals(listOf("Found in transaction_2024-06-02.1.log at line 4.", "Found in transaction.log at line 2.",
            "Found 2 matching statement(s)."), found.lines().filter { it.startsWith("Found") })
        assertTrue(notCommand.startsWith("The line is not a command of cube sales:\nolap_server.log : 1 : "), notCommand)
    }

    @Test
    fun executeReplaysFromFileAndLineToFileAndLineInclusive() {
        file("repair/transaction_2024-06-01.1.log", meta.replace("east", "before") + "\n")
        file("repair/transaction_2024-06-01.2.log", meta.replace("east", "skipped") + "\n$meta\n" +
            "{\"type\":\"save.v1\"}\n[1.0,\"east\"]\n\n{\"type\":\"computing.v1\",\"script\":\"c1\"}\n")
        file("repair/transaction_2024-06-01.10.log", meta.replace("east", "west") + "\n")
        file("repair/transaction.log", "{\"type\":\"save.v1\"}\n[2.0,\"east\"]\n[3.0,\"ea\n\n" +
            "{\"type\":\"computing.v1\",\"script\":\"c2\"}\n{\"type\":\"computing.v1\",\"script\":\"after\"}\n")

        val out = run { it.executeTransaction("transaction_2024-06-01.2.log", 2, "transaction.log", 5, 100) }

        assertEquals("""{"dimensions":[{"name":"Region","members":["east","west"]}],"measures":["Amount"]}""",
            cube("cube.metaB2").readText())
        assertEquals("[1.0,\"east\"]\n", cube("cube.data").readText())
        assertEquals("c1\nc2\n", cube("cube.computing").readText())
        assertTrue(out.contains("Failed to execute log transaction.log line 1: {\"type\":\"save.v1\"}\n") &&
            out.contains("[3.0,\"ea"), out)
        assertTrue(out.contains("Log transaction_2024-06-01.2.log executed from line 2 to line 6.") &&
            out.contains("Log transaction.log executed from line 1 to line 5."), out)
    }

    @Test
    fun logsRunOldestFirstByDateThenRollNumberWithTheLiveLogLast() {
        // The order sorts by date, then by roll number as a number (2 before 10), with the undated
        // live log last.
        listOf("transaction.log", "transaction_2011-06-01.10.log", "transaction_2011-06-01.2.log",
            "transaction_2011-05-31.3.log").forEach { file("repair/$it", "$meta\n") }
        val expected = listOf("transaction_2011-05-31.3.log", "transaction_2011-06-01.2.log",
            "transaction_2011-06-01.10.log", "transaction.log")

        val judged = run { it.judgeTransaction(true) }
        // null files and -1 lines replay every log from start to end.
        val executed = run { it.executeTransaction(null, -1, null, -1, 100) }

        assertEquals(expected, Regex("Checking (\\S+)\\.\\.\\.").findAll(judged).map { it.groupValues[1] }.toList())
        assertEquals(expected, Regex("from log (\\S+)\\.\\.\\.").findAll(executed).map { it.groupValues[1] }.toList())
    }
}
