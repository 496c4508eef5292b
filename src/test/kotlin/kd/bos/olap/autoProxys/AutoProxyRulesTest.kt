/*
 * Checks three rules of the auto proxy with no server running: how CubeComparison.tryCheckAgain
 * decides that two answer rows match, how ConfigManager reads and rewrites autoProxyConf.xml, and
 * when a ScheduleTask first runs. Each config test writes its xml into the temporary folder
 * through the xml helper and reads it with a new ConfigManager. The schedule test times a real
 * execute call against a latch.
 */
package kd.bos.olap.autoProxys

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AutoProxyRulesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `tryCheckAgain compares the measures by value and the members by text`() {
        // The shown OlapServerHelper only connects inside its request methods, so building it with
        // unreachable "host:port" values is enough for a comparison that never queries.
        val comparison = CubeComparison(OlapServerHelper("a:1", Pair("u", "p")), OlapServerHelper("b:1", Pair("u", "p")))
        // The third argument is how many leading values are compared as numbers. So 1.0 and 1.00
        // match, though their text differs, and the trailing member names are still compared as
        // text.
        assertTrue(comparison.tryCheckAgain("[1.0,\"a\"]", "[1.00,\"a\"]", 1))
        assertTrue(comparison.tryCheckAgain("[1,2.5,\"a\"]", "[1.0,2.50,\"a\"]", 2))
        assertTrue(comparison.tryCheckAgain("[null,\"a\"]", "[null,\"a\"]", 1))
        assertFalse(comparison.tryCheckAgain("[1.0,\"a\"]", "[1.00,\"b\"]", 1))
        // A difference of 0.01 in a measure is already a mismatch.
        assertFalse(comparison.tryCheckAgain("[1.0,\"a\"]", "[1.01,\"a\"]", 1))
        assertFalse(comparison.tryCheckAgain("[1.0]", "[null]", 1))
        assertFalse(comparison.tryCheckAgain("[null]", "[1.0]", 1))
        assertFalse(comparison.tryCheckAgain("[\"x\"]", "[\"y\"]", 1))
    }

    /**
     * Each call overwrites the same autoProxyConf.xml with one config element per pair, in the
     * given order. A key may therefore appear twice.
     */
    private fun xml(vararg entries: Pair<String, String>): String {
        val file = File(dir, "autoProxyConf.xml")
        file.writeText("<configs>\n" + entries.joinToString("") { "\t<config key=\"${it.first}\" value=\"${it.second}\"/>\n" } + "</configs>\n")
        return file.path
    }

    private val full = arrayOf("serverIP1" to "h:1", "serverIP2" to "h:2", "username" to "admin", "password" to "x",
        "executeComparisonTask" to "TRUE", "comparisonHour" to "1", "comparisonMinute" to "2", "comparisonSecond" to "3",
        "comparisonTaskInterval" to "86400", "comparisonNumber" to "3", "comparisonInterval" to "30")

    @Test
    fun `ConfigManager reads the xml and updates or appends entries`() {
        val path = xml(*full)
        val config = ConfigManager(path)
        assertEquals(Pair("admin", "x"), config.user)
        // The arguments run in this order: both addresses, hour, minute, second,
        // comparisonTaskInterval, comparisonNumber and comparisonInterval.
        assertEquals(ComparisonTaskConfig("h:1", "h:2", 1, 2, 3, 86400, 3, 30), config.comparisonTaskConfig)
        // The synchronization keys are absent from the file, so these are its defaults: hour -1,
        // then 0, 0 and an interval of 300.
        assertEquals(SynchronizationTaskConfig("h:1", "h:2", -1, 0, 0, 300), config.synchronizationTaskConfig)

        config.addOrUpdateValue("password", "")
        config.addOrUpdateValue("extra", "1")
        assertEquals(Pair("admin", "x"), config.user)
        assertEquals(Pair("admin", ""), ConfigManager(path).user)
        assertTrue(File(path).readText().contains("<config key=\"extra\" value=\"1\"/>"))
    }

    @Test
    fun `ConfigManager names a missing or bad key and builds no comparison config when it is off`() {
        // A missing key fails in the constructor and names the key. A bad number fails only when
        // comparisonTaskConfig is read.
        val missing = assertThrows(RuntimeException::class.java) { ConfigManager(xml(*full.filter { it.first != "serverIP2" }.toTypedArray())) }
        assertTrue(missing.message!!.contains("serverIP2"))
        // The duplicate comparisonNumber comes after the good one, and the test expects the bad
        // value to be the one used.
        val bad = ConfigManager(xml(*full, "comparisonNumber" to "three"))
        assertTrue(assertThrows(RuntimeException::class.java) { bad.comparisonTaskConfig }.message!!.contains("comparisonNumber"))
        val off = ConfigManager(xml(*full, "executeComparisonTask" to "yes"))
        assertFalse(off.executeComparisonTask)
        assertThrows(RuntimeException::class.java) { off.comparisonTaskConfig }
    }

    @Test
    fun `a task with hour -1 first runs a second after execute`() {
        val ran = CountDownLatch(1)
        val start = System.nanoTime()
        // With hour -1 the task should first run after about a second. The interval of 3600 keeps
        // a second run out of the three-second wait.
        object : ScheduleTask(-1, 0, 0, 3600, StandIns.logger) {
            override val taskName = "test"
            override fun executeCore() = ran.countDown()
        }.execute()
        assertTrue(ran.await(3, TimeUnit.SECONDS))
        // At least 900 ms must pass, so an immediate run would fail the test.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900))
    }
}
