/*
 * Drives OlapServerToolsMain in-process, either with -function arguments or by answering the
 * console menu, and sometimes as a child JVM so that startup refusals and end of input can be
 * seen. Helpers build a cube folder of metaB2, metaE2, metaH2 and data files, and redo files in
 * the binary record layout. Each test then checks the files the job wrote or the text it printed,
 * often against Res messages.
 */
package kd.bos.olap.repairTools

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kd.bos.olap.tool.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The tool menu's jobs, run through OlapServerToolsMain.main as a user runs them. */
class OlapServerToolsMainTest {
    @TempDir
    lateinit var tmp: Path

    private val dir get() = tmp.toFile()

    private fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Every argument is an absolute path inside the temporary folder, so the jobs never depend on
     * the working directory.
     */
    private fun p(path: String) = File(dir, path).path

    /** Runs the tool with [input] as the console; returns what it printed. */
    private fun run(vararg args: String, input: String = ""): String {
        val out = ByteArrayOutputStream()
        val (oldIn, oldOut) = System.`in` to System.out
        // Both streams are swapped for the run and restored in the finally block, so a throwing
        // job leaves the console as it was.
        System.setIn(ByteArrayInputStream(input.toByteArray()))
        System.setOut(PrintStream(out, true))
        try {
            OlapServerToolsMain.main(arrayOf(*args))
        } finally {
            System.setIn(oldIn)
            System.setOut(oldOut)
        }
        return out.toString()
    }

    /** The tool as a process of its own, in [dir]. */
    private fun tool(vararg args: String) = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("java.class.path"), OlapServerToolsMain::class.java.name, *args).directory(dir)

    /**
     * The parameters are joined with commas, so a parameter that itself contains a comma cannot be
     * passed this way.
     */
    private fun function(name: String, vararg parameters: String, input: String = "") =
        run("-function:$name", "-functionParameters:" + parameters.joinToString(","), input = input)

    private fun cube(path: String, rows: String = "[1.5,\"a\"]\n[2,\"b\"]\n") {
        file("$path/cube.metaB2", """{"dimensions":[{"name":"D","members":["a","b","a"]}],"measures":["M"]}""")
        file("$path/cube.metaE2", "{\"first\":1}\n{\"last\":2}\n")
        file("$path/cube.metaH2", "2")
        file("$path/cube.data", rows)
    }

    /**
     * Each record is a long LSN, the UTF string "c" and the command as UTF. Records follow one
     * another with no header.
     */
    private fun redo(path: String, vararg records: Pair<Long, String>) =
        DataOutputStream(File(dir, path).apply { parentFile.mkdirs() }.outputStream()).use { out ->
            records.forEach { (lsn, command) -> out.writeLong(lsn); out.writeUTF("c"); out.writeUTF(command) }
        }

    @Test
    fun refusesToRunBesideADatabaseFolder() {
        // A database folder in the working directory makes the tool print the refusal message,
        // unless allowRunWithDatabase is true. With the flag it starts and prints a message
        // containing the folder path. Input is closed at once, so the run ends.
        File(dir, "database").mkdir()
        fun start(vararg args: String) = tool(*args).redirectErrorStream(true).start()
            .apply { outputStream.close() }.inputStream.bufferedReader().readText()
        assertEquals(Res.olapServerToolsMain_1, start().trim())
        assertTrue(start("-allowRunWithDatabase:true").startsWith(Res.format(Res.olapServerToolsMain_2, dir.path)))
    }

    @Test
    fun backupThenRecoveryGivesTheSameCube() {
        cube("db/c")
        function("backup", "c", p("db"), p("backups"))
        val backup = File(dir, "backups").listFiles()!!.single()
        // The backup is named after the cube plus a fourteen-digit timestamp.
        assertTrue(backup.name.matches(Regex("c-\\d{14}\\.backup")))
        function("recovery", "c", p("db2"), backup.path)
        for (name in listOf("cube.metaB2", "cube.data", "cube.metaE2")) {
            assertEquals(File(dir, "db/c/$name").readText(), File(dir, "db2/c/$name").readText())
        }
    }

    @Test
    fun transactionLogRedoAppliesTheLogAndWritesFailuresToTheErrorFile() {
        File(dir, "db").mkdir()
        // Lines: 1 metadata, 2 to 4 a good save block, 5 to 7 a save whose row lacks the dimension
        // value, 8 a computing command.
        file("log/transaction.log", """
            {"type":"metadata.v1","dimensions":[{"name":"D","members":["a"]}],"measures":["M"]}
            {"type":"save.v1"}
            [3,"a"]

            {"type":"save.v1"}
            [3]

            {"type":"computing.v1","script":"M = 1"}
        """.trimIndent())
        val out = run(input = "1\n3\nc\n${p("db")}\n${p("log/transaction.log")}\n\n\n\n2\n0\n")
        assertTrue(out.contains(Res.format(Res.olapServerToolsMain_123, 1, 4, 4)))
        assertEquals("[3,\"a\"]\n", File(dir, "db/c/cube.data").readText())
        assertEquals("M = 1\n", File(dir, "db/c/cube.computing").readText())
        val errors = File(dir, "db/errorMsg.txt").readLines()
        assertEquals(1, errors.size)
        assertTrue(errors[0].startsWith("transaction.log:5: "))
        // The progress bar's thread ends with the job.
        Thread.getAllStackTraces().keys.filter { it.name == "ProgressBar" }.forEach { it.join(5000); assertFalse(it.isAlive) }
    }

    @Test
    fun totalBackupThenTotalRecovery() {
        cube("db/c")
        function("totalBackup", p("db"), p("backupDir"))
        val total = File(dir, "backupDir").listFiles()!!.single()
        // A total backup is a folder named by a fourteen-digit timestamp followed by "total".
        // packageTotalBackup zips it into packages/<name>.zip.
        assertTrue(total.name.matches(Regex("\\d{14}total")))
        function("packageTotalBackup", p("backupDir"), total.name, p("packages"))
        ZipFile(File(dir, "packages/${total.name}.zip")).use { zip -> assertTrue(zip.entries().toList().any { it.name.endsWith("c/cube.data") }) }
        File(dir, "db").deleteRecursively()
        // The database folder is deleted first, so the data can only come from the total backup.
        function("totalRecovery", total.path, p("db"))
        assertEquals("[1.5,\"a\"]\n[2,\"b\"]\n", File(dir, "db/c/cube.data").readText())
    }

    @Test
    fun downgradeMetadataOfOneOrAllCubes() {
        cube("db/c1")
        cube("db/c2")
        function("singleDatabaseDowngradeMetadata", p("db/c1"))
        // The single-cube downgrade sets metaH2 to 1 and leaves the other cube at 2.
        assertEquals("1", File(dir, "db/c1/cube.metaH2").readText())
        assertEquals("2", File(dir, "db/c2/cube.metaH2").readText())
        // The all-cubes downgrade asks for confirmation: N leaves every cube unchanged, and Y
        // downgrades the rest.
        function("allDatabaseDowngradeMetadata", p("db"), input = "N\n")
        assertEquals("2", File(dir, "db/c2/cube.metaH2").readText())
        function("allDatabaseDowngradeMetadata", p("db"), input = "Y\n")
        assertEquals("1", File(dir, "db/c2/cube.metaH2").readText())
    }

    @Test
    fun controlFilesAreWrittenAndReadBack() {
        // lsn.control does not exist yet, so reading it prints the message that names its path.
        assertTrue(function("readLSNControl", p("lsn.control")).contains(Res.format(Res.olapServerToolsMain_54, p("lsn.control"))))
        function("updateLSNControl", p("lsn.control"), "5", "9")
        assertTrue(function("readLSNControl", p("lsn.control")).contains("recoveryStartLSN = 5, recoveryEndLSN = 9"))
        function("updateOlapControl", p("olap.control"), "1", "2", "3")
        assertTrue(function("readOlapControl", p("olap.control")).contains("recoveryStartLSN = 1, recoveryEndLSN = 2, checkPointLSN = 3"))
        redo("redo/00000000_00000001.redo", 1L to "{}", 4L to "{}")
        redo("redo/00000000_00000010.redo", 16L to "{}", 17L to "{}")
        // The end LSN becomes 17, the highest LSN in the redo folder, while start 1 and checkpoint
        // 3 read back as before.
        function("repairLSNControl", p("olap.control"), p("redo"))
        assertTrue(function("readOlapControl", p("olap.control")).contains("recoveryStartLSN = 1, recoveryEndLSN = 17, checkPointLSN = 3"))
    }

    @Test
    fun emptyAnswerIsAskedAgainAndANonNumberAbortsWithoutWriting() {
        // Menu entry 9 gets a blank answer first and then the path. "five" is not a number, so the
        // job stops and lsn.control is never created.
        val out = run(input = "1\n9\n\n${p("lsn.control")}\nfive\n0\n")
        assertTrue(out.contains(Res.olapServerToolsMain_6))
        assertTrue(out.contains(Res.olapServerToolsMain_7))
        assertFalse(File(dir, "lsn.control").exists())
    }

    @Test
    fun endOfInputLeavesTheMenu() {
        val tool = tool().redirectOutput(File(dir, "out.txt")).start()
        try {
            // Only "1" is written before input closes. The tool must then leave within 30 seconds,
            // and destroyForcibly ends it in any case.
            tool.outputStream.use { it.write("1\n".toByteArray()) }
            assertTrue(tool.waitFor(30, TimeUnit.SECONDS))
        } finally {
            tool.destroyForcibly()
        }
    }

    @Test
    fun parseRedoWritesTheRecordsInRange() {
        redo("redo/00000000_00000001.redo", 1L to "{\"a\":1}", 2L to "{\"a\":2}")
        redo("redo/00000000_00000003.redo", 3L to "{\"a\":3}", 4L to "{\"a\":4}")
        function("parseRedo", p("redo"), p("redo.txt"), "2", "3")
        // LSNs 2 and 3 fall in the inclusive range and come from different redo files. Each is
        // written as "lsn c command".
        assertEquals(listOf("2 c {\"a\":2}", "3 c {\"a\":3}"), File(dir, "redo.txt").readLines())
    }

    @Test
    fun databaseDesensitizationSetsEveryMeasure() {
        cube("db/c")
        // After the Y confirmation every measure becomes 7 while the dimension members stay.
        function("databaseDesensitization", p("db/c"), "7", input = "Y\n")
        assertEquals(listOf("[7,\"a\"]", "[7,\"b\"]"), File(dir, "db/c/cube.data").readLines())
    }

    @Test
    fun totalTransactionLogRedoAppliesEachLsnOnceAndSetsTheEndLsn() {
        val metadata = """{"type":"metadata.v1","dimensions":[{"name":"D","members":["a"]}],"measures":["M"]}"""
        // LSN 2 is in both the archive and the redo folder, yet its row must appear only once in
        // the data.
        redo("archive/00000000_00000001.redo", 1L to metadata, 2L to "{\"type\":\"save.v1\"}\n[1,\"a\"]")
        redo("redo/00000000_00000002.redo", 2L to "{\"type\":\"save.v1\"}\n[1,\"a\"]", 3L to "{\"type\":\"save.v1\"}\n[2,\"a\"]")
        File(dir, "db").mkdir()
        function("totalTransactionLogRedo", p("redo"), p("archive"), p("db"))
        assertEquals("[1,\"a\"]\n[2,\"a\"]\n", File(dir, "db/c/cube.data").readText())
        // The job writes olap.control into the database folder with the last LSN, 3.
        assertTrue(function("readOlapControl", p("db/olap.control")).contains("recoveryEndLSN = 3,"))
    }

    @Test
    fun checkBitMapNamesTheCubeWhoseBitmapsDiffer() {
        cube("db/good")
        // "good" has one bitmap file for its one dimension; "bad" has none.
        file("db/good/D.bitmap", "")
        cube("db/bad")
        val out = function("checkBitMap", p("db")).lines()
        assertTrue(out.contains("good: bitmap files 1, dimensions 1"))
        assertTrue(out.contains("Cubes whose bitmap files differ from their dimensions: bad"))
    }

    @Test
    fun getIndicatorsWritesFiveFilesFromTheFolders() {
        cube("olap/database/c")
        file("olap/database/c/commands_100_250.log2", "")
        file("olap/redoDir/00000000_00000001.redo", "")
        file("olap/redoDir/00000000_00000002.redo", "")
        file("olap/backupDir/20240601120000total/x", "x")
        // After the folder path, three blank answers follow before the menu is left.
        run(input = "1\n16\n${p("olap")}\n\n\n\n0\n")
        // Each file name ends with "-" plus its kind, so the map is keyed by that suffix.
        val files = File(dir, "olap/indicators").listFiles()!!.associateBy { it.name.substringAfterLast('-') }
        assertEquals(setOf("total.txt", "cubeSize.txt", "redoDate.txt", "backupDate.txt", "commandsNumDate.txt"), files.keys)
        val total = files.getValue("total.txt").readLines()
        assertEquals(Res.format(Res.olapServerToolsMain_99, 1), total[0])
        assertEquals(Res.format(Res.olapServerToolsMain_101, 2), total[2])
        assertEquals(Res.format(Res.olapServerToolsMain_103, 150), total[4])
        // The backup's date is the first eight digits of the total folder's name.
        assertTrue(files.getValue("backupDate.txt").readLines()[1].startsWith("20240601:"))
    }

    @Test
    fun metadataIsReducedExportedAndImported() {
        cube("c")
        // Menu entry 17 keeps only the last line of metaE2 and first copies three files into a
        // meta_backup_ folder.
        run(input = "1\n17\n${p("c")}\n0\n")
        assertEquals("{\"last\":2}\n", File(dir, "c/cube.metaE2").readText())
        assertEquals(3, File(dir, "c").listFiles()!!.single { it.name.startsWith("meta_backup_") }.list()!!.size)
        // Menu entry 18 exports the metadata as indented JSON, with the repeated member still
        // present.
        run(input = "1\n18\n${p("c")}\n${p("c.json")}\n0\n")
        assertTrue(File(dir, "c.json").readText().contains("\"members\" : [ \"a\", \"b\", \"a\" ]"))
        // Menu entry 19 imports it back after one blank answer. The members lose the repeat, and
        // metaH2 stays at 2.
        run(input = "1\n19\n${p("c")}\n${p("c.json")}\n\n0\n")
        assertEquals("""{"dimensions":[{"name":"D","members":["a","b"]}],"measures":["M"]}""", File(dir, "c/cube.metaB2").readText())
        assertEquals("2", File(dir, "c/cube.metaH2").readText())
    }

    @Test
    fun packageCubePBackupZipsTheFilesOfTheDate() {
        file("backupDir/c/c-20240601120000.backup", "1")
        file("backupDir/c/c-20240602120000.backup", "2")
        function("packageCubePBackup", p("backupDir"), "c", "20240601", p("out"))
        // Only backups whose timestamp starts with the given day go into the zip.
        ZipFile(File(dir, "out/c-20240601.zip")).use { zip -> assertEquals(listOf("c-20240601120000.backup"), zip.entries().toList().map { it.name }) }
        // A day with no backups makes the job fail, and the failure reaches the caller as
        // InvocationTargetException.
        assertThrows(InvocationTargetException::class.java) { function("packageCubePBackup", p("backupDir"), "c", "20240603", p("out")) }
    }
}
