/*
 * Tests SlaveReplicationTools against an in-process SSH server with SFTP on a loopback port, using
 * one temp folder as both the remote and the local root. Setup starts the server, writes its host
 * key into a known_hosts file under a temp home, points user.home there and writes each side's
 * replication.xml. Each test builds redo, database or backup files on the remote side, runs one
 * tools method through tools() and checks what reached the local side. The last test instead calls
 * SshTransferTools.commandExec over a JSch session against a custom command.
 */
package kd.bos.olap.repairTools

import com.jcraft.jsch.JSch
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.tools.ReplicationTool
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SlaveReplicationToolsTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var server: SshServer
    private var userHome: String? = null
    /**
     * Lazy because JUnit injects tmp only after the instance is built, so reading it in a plain
     * initializer would fail.
     */
    private val remote by lazy { File(tmp.toFile(), "remote") }
    private val local by lazy { File(tmp.toFile(), "local") }

    @BeforeEach
    fun start() {
        server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            // Port 0 takes a free port; server.port gives the bound one once start() has run, and
            // known_hosts and every client read it from there.
            port = 0
            keyPairProvider = SimpleGeneratorHostKeyProvider(tmp.resolve("host.key"))
            setPasswordAuthenticator { user, password, _ -> user == "olap" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            start()
        }
        // The provider generates the key pair on first load; its public half is what the client
        // must find in known_hosts.
        val hostKey = server.keyPairProvider.loadKeys(null).first().public
        // Uses the bracketed "[host]:port" form of known_hosts, which a non-default port needs.
        write("home/.ssh/known_hosts", "[127.0.0.1]:${server.port} ${PublicKeyEntry.toString(hostKey)}\n")
        // setProperty returns the previous value, which stop() puts back.
        userHome = System.setProperty("user.home", File(tmp.toFile(), "home").path)
        // The two sides resolve to different folders: remote/redoDir and remote/backupDir against
        // local/redo and local/bak. The tests below use those names.
        write("remote/conf/replication.xml", """<replication><node redoPath="redoDir" backupPath="backupDir"/></replication>""")
        write("local/conf/replication.xml", """<replication><node redoPath="redo" backupPath="bak"/></replication>""")
    }

    @AfterEach
    fun stop() {
        System.setProperty("user.home", userHome!!)
        server.stop(true)
    }

    private fun write(path: String, text: String) = File(tmp.toFile(), path).apply { parentFile.mkdirs() }.writeText(text)

    /**
     * Names the file after its first LSN, as high and low 32 bits in 8 hex digits each, so LSN 26
     * gives 00000000_0000001a.redo. Each record takes 8 + (2+2) + (2+18) = 32 bytes.
     */
    private fun redo(dir: File, vararg lsns: Long) {
        dir.mkdirs()
        DataOutputStream(File(dir, "%08x_%08x.redo".format(lsns[0] shr 32, lsns[0] and 0xffffffffL)).outputStream()).use { out ->
            lsns.forEach { out.writeLong(it); out.writeUTF("c1"); out.writeUTF("{\"type\":\"save.v1\"}") }
        }
    }

    /**
     * Runs one method reference with fixed arguments: host, the bound port, user, password, local
     * root, remote root.
     */
    private fun tools(job: SlaveReplicationTools.(String, Int, String, String, String, String) -> Unit) =
        SlaveReplicationTools().job("127.0.0.1", server.port, "olap", "secret", local.path, remote.path)

    @Test
    fun essentialFilesTransfer() {
        redo(File(remote, "redoDir"), 1, 2)
        redo(File(remote, "redoDir"), 3, 4)
        redo(File(remote, "redoDir"), 26, 27)
        // The local file starting at LSN 3 holds only record 3, which is 32 bytes.
        redo(File(local, "redo"), 3)
        write("remote/database/c1/commands_1_2.log2", "a")
        write("remote/database/c1/cube.data", "b")
        write("remote/database/c2/commands_3_4.log2", "c")
        File(local, "database").mkdirs()
        ReplicationTool().updateOlapControl(File(local, "database/olap.control").path, 1, 2, 1)

        tools(SlaveReplicationTools::essentialFilesTransfer)

        // The remote file starting at LSN 1 is not copied. The local file for LSN 3 is replaced by
        // the remote one with records 3 and 4 (64 bytes), and the file for LSN 26 is added.
        assertEquals(listOf("00000000_00000003.redo", "00000000_0000001a.redo"), File(local, "redo").list()!!.sorted())
        assertEquals(64, File(local, "redo/00000000_00000003.redo").length())
        assertEquals("a", File(local, "database/c1/commands_1_2.log2").readText())
        // Only the commands logs are expected, not cube.data.
        assertFalse(File(local, "database/c1/cube.data").exists())
        assertEquals("c", File(local, "database/c2/commands_3_4.log2").readText())
        // The middle value moves from 2 to 27, the highest remote LSN; the other two keep their
        // values.
        assertEquals(Triple(1L, 27L, 1L), ReplicationTool().readOlapControl(File(local, "database/olap.control").path))
        assertFalse(File(local, "replication.xml").exists())
    }

    @Test
    fun redoGapIsRefused() {
        redo(File(remote, "redoDir"), 5, 6)
        // The local side ends at LSN 2 while the remote side starts at 5, so LSNs 3 and 4 exist on
        // neither side.
        redo(File(local, "redo"), 1, 2)
        File(remote, "database").mkdirs()

        val ex = assertThrows<RuntimeException> { tools(SlaveReplicationTools::essentialFilesTransfer) }

        assertEquals(Res.FileTransferTools_2, ex.message)
        // The local redo folder must be left just as it was.
        assertEquals(listOf("00000000_00000001.redo"), File(local, "redo").list()!!.toList())
    }

    @Test
    fun remainingFilesTransfer() {
        File(remote, "database/c1").mkdirs()
        File(remote, "database/c2").mkdirs()
        write("remote/backupDir/c1/commands_1_2.logz", "a")
        write("remote/backupDir/c1/c1-20240601100000.backup", "b")
        write("remote/backupDir/c2/commands_3_4.logz", "c")

        tools(SlaveReplicationTools::remainingFilesTransfer)

        // The .backup file must stay behind; only the .logz file is copied into the local backup
        // path.
        assertEquals(listOf("commands_1_2.logz"), File(local, "bak/c1").list()!!.toList())
        assertEquals("c", File(local, "bak/c2/commands_3_4.logz").readText())
    }

    @Test
    fun commandExecKeepsOutputThatArrivesAtOnce() {
        // The command answers as soon as it starts, before the client has finished opening the channel.
        server.commandFactory = CommandFactory { _, command ->
            object : Command {
                lateinit var out: OutputStream
                lateinit var err: OutputStream
                lateinit var exit: ExitCallback
                override fun setOutputStream(o: OutputStream) { out = o }
                override fun setErrorStream(e: OutputStream) { err = e }
                override fun setInputStream(i: InputStream) {}
                override fun setExitCallback(c: ExitCallback) { exit = c }
                override fun destroy(channel: ChannelSession) {}
                override fun start(channel: ChannelSession, env: Environment) {
                    out.write("$command\n".toByteArray()); out.flush()
                    err.write("err\n".toByteArray()); err.flush()
                    exit.onExit(0)
                }
            }
        }
        val session = JSch().getSession("olap", "127.0.0.1", server.port).apply {
            // Host key checking is off for this session, so known_hosts plays no part here.
            setConfig("StrictHostKeyChecking", "no")
            setPassword("secret")
            connect()
        }
        SshTransferTools(session).use { ssh ->
            repeat(3) { assertEquals(listOf("err", "out"), ssh.commandExec("out").sorted()) }
        }
    }
}
