/*
 * Runs SynchronizationTask and ComparisonTask once each against HTTP servers from StandIns.start,
 * then reads each server's JSON state file to see which health reports it ended up holding. The
 * server helper records every server it starts so that the AfterEach method can stop them. The
 * task helpers build configs with hour -1 and call executeCore through StandIns.runOnce, so
 * nothing waits for the scheduler.
 */
package kd.bos.olap.autoProxys

import com.sun.net.httpserver.HttpServer
import java.io.File
import kd.bos.olap.autoProxys.StandIns.ip
import kd.bos.olap.autoProxys.StandIns.reports
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AutoProxyTasksTest {
    @TempDir
    lateinit var dir: File
    /**
     * Stopped with a delay of zero after each test, which frees the ports.
     */
    private val servers = mutableListOf<HttpServer>()

    @AfterEach
    fun stop() = servers.forEach { it.stop(0) }

    private fun server(name: String, status: String, rows: String = "[[1.0,\"a\"]]", reports: String = "[]") =
        StandIns.start(dir, name, status, rows, reports).also { servers += it }

    private fun synchronize(server1: HttpServer, server2: HttpServer) =
        StandIns.runOnce(SynchronizationTask(SynchronizationTaskConfig(ip(server1), ip(server2), -1, 0, 0, 300),
            StandIns.user(), StandIns.logger))

    /**
     * The last three values are comparisonTaskInterval 60, comparisonNumber 2 and
     * comparisonInterval 0.
     */
    private fun compare(server1: HttpServer, server2: HttpServer) =
        StandIns.runOnce(ComparisonTask(ComparisonTaskConfig(ip(server1), ip(server2), -1, 0, 0, 60, 2, 0),
            StandIns.user(), StandIns.logger))

    @Test
    fun `synchronization replaces the master's copies by the slave's reports`() {
        // The "Backup" server passed first is the source. Its report must reach the Master as a
        // copy whose id and message are prefixed "FromOtherServer-" and which carries the
        // fromOtherServer tag.
        val slave = server("slave", "Backup",
            reports = """[{"id":"R1","message":"late","level":"Warning","date":"2024-06-01 10:00:00"}]""")
        val master = server("master", "Master",
            reports = """[{"id":"FromOtherServer-Old","message":"m","level":"Error","tags":["fromOtherServer"]}]""")
        synchronize(slave, master)
        // single() also proves that the Master's earlier tagged copy "FromOtherServer-Old" was
        // removed rather than kept beside the new one.
        val copy = reports(dir, "master").single()
        assertEquals("FromOtherServer-R1", copy["id"].asText())
        assertEquals("FromOtherServer-late", copy["message"].asText())
        assertEquals("Warning", copy["level"].asText())
        assertEquals("2024-06-01 10:00:00", copy["date"].asText())
        assertEquals(listOf("fromOtherServer"), copy["tags"].map { it.asText() })
        // The source keeps its own report unchanged.
        assertEquals(listOf("R1"), reports(dir, "slave").map { it["id"].asText() })
    }

    @Test
    fun `without a slave the first master gets the NoSlave warning`() {
        // When neither server is a slave, only the first of the pair, "a", gets the warning; "b"
        // gets nothing.
        synchronize(server("a", "Master"), server("b", "Master"))
        val warning = reports(dir, "a").single()
        assertEquals("AutoProxy-SynchronizationTask-NoSlave", warning["id"].asText())
        assertEquals("Warning", warning["level"].asText())
        assertTrue(reports(dir, "b").isEmpty())
    }

    @Test
    fun `comparison reports a differing row to the master only`() {
        // 1.0 and 1.00 are equal as numbers, so these rows differ only in text and yield no
        // report.
        compare(server("same1", "Master", "[[1.0,\"a\"],[2,\"b\"]]"), server("same2", "Slave", "[[1.00,\"a\"],[2,\"b\"]]"))
        assertTrue(reports(dir, "same1").isEmpty())

        // The Master is passed second here, yet it still receives the report, and its message
        // holds the Master's own row text.
        compare(server("slave", "Slave", "[[1.0,\"a\"]]"), server("master", "Master", "[[1.5,\"a\"]]"))
        assertTrue(reports(dir, "slave").isEmpty())
        val report = reports(dir, "master").single()
        assertTrue(report["id"].asText().startsWith("AutoProxy-ComparisonFailed-"))
        assertEquals("Error", report["level"].asText())
        assertTrue(report["message"].asText().contains("[1.5,\"a\"]"), report["message"].asText())
    }
}
