/*
 * Drives CheckAutoProxyPwMain with an account typed on a replaced System.in, against two StandIns
 * servers bound to ports fixed in advance. It then reads the stored account back through
 * ConfigManager from conf/autoProxyConf.xml. The second test starts CheckAutoProxyPwMain and
 * OlapAutoProxyMain as separate JVMs in the temporary folder, feeds them blank answers and checks
 * their exit code.
 */
package kd.bos.olap.autoProxys

import java.io.ByteArrayInputStream
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CheckAutoProxyPwTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each call needs fresh input, because main consumes the account lines it reads.
     */
    private fun check(account: String) {
        System.setIn(ByteArrayInputStream(account.toByteArray()))
        CheckAutoProxyPwMain.main(arrayOf())
    }

    private fun saved(): Pair<String?, String?> = ConfigManager(File(dir, "conf/autoProxyConf.xml").path).user

    @Test
    fun `the typed account is checked against both servers and saved, a wrong one clears it`() {
        // Each ServerSocket is opened and closed only to learn a free port. The config must name
        // the ports before the servers start.
        val (port1, port2) = List(2) { ServerSocket(0).use { it.localPort } }
        File(dir, "conf").mkdirs()
        File(dir, "conf/autoProxyConf.xml").writeText("""<configs><config key="serverIP1" value="127.0.0.1:$port1"/>
            <config key="serverIP2" value="127.0.0.1:$port2"/><config key="username" value=""/>
            <config key="password" value=""/><config key="executeComparisonTask" value="false"/></configs>""")
        val server1 = StandIns.start(dir, "s1", "Master", port = port1)
        var server2 = StandIns.start(dir, "s2", "Slave", port = port2)
        // The program reads conf from the working directory when it is first used.
        val userDir = System.getProperty("user.dir")
        System.setProperty("user.dir", dir.path)
        try {
            // Any use of the object makes its initializer run now, while user.dir still points at
            // the temporary folder.
            CheckAutoProxyPwMain.hashCode()
        } finally {
            System.setProperty("user.dir", userDir)
        }
        val stdin = System.`in`
        try {
            // The saved account is admin with the sha512 hash of the typed password, which is what
            // StandIns.user() builds.
            check("admin\npw\n")
            assertEquals(StandIns.user(), saved())

            server2.stop(0)
            // With the second server down, the ConnectException escapes main and the stored
            // account stays as it was.
            assertThrows(ConnectException::class.java) { check("admin\npw\n") }
            assertEquals(StandIns.user(), saved())

            // The restarted server expects another password, so the request fails with a non-2xx
            // RuntimeException and the stored account is cleared to two empty strings.
            server2 = StandIns.start(dir, "s2", "Slave", port = port2, password = "other")
            assertThrows(RuntimeException::class.java) { check("admin\npw\n") }
            assertEquals(Pair("", ""), saved())
        } finally {
            System.setIn(stdin)
            server1.stop(0)
            server2.stop(0)
        }
    }

    @Test
    fun `without an account the check exits 1 on a blank answer and the service refuses to start`() {
        File(dir, "conf").mkdirs()
        File(dir, "conf/autoProxyConf.xml").writeText("""<configs><config key="serverIP1" value="127.0.0.1:1"/>
            <config key="serverIP2" value="127.0.0.1:2"/><config key="username" value=""/>
            <config key="password" value=""/><config key="executeComparisonTask" value="false"/></configs>""")
        // Each main runs in its own JVM with the temporary folder as its working directory, so its
        // exit code can be read and System.exit cannot end the test run.
        for (main in listOf(CheckAutoProxyPwMain::class.java, OlapAutoProxyMain::class.java)) {
            val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), main.name).directory(dir).start()
            // Two blank answers are written, then input is closed.
            process.outputStream.use { it.write("\n\n".toByteArray()) }
            assertEquals(1, process.waitFor())
        }
    }
}
