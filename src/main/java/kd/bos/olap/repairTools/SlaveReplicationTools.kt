/*
 * Copies replication data from a remote node over SSH into a local root directory. Both public
 * methods read the local replication.xml first, then open a password-authenticated session and
 * download the remote replication.xml into the local root as a temporary copy. That copy is read
 * against the remote root, so remote paths come from the remote's own settings. Each transfer step
 * is then given matching remote and local paths and runs transferDiff, and the temporary copy is
 * deleted at the end. The essential run copies redo, log2 and control files in that order, and the
 * remaining run copies logz from the backup paths.
 */
package kd.bos.olap.repairTools

import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.util.Properties
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.ReplicationConf

class SlaveReplicationTools {

    /**
     * With StrictHostKeyChecking set to "yes", JSch refuses any host whose key is not already
     * known, so connect throws when known_hosts lacks the host or is absent.
     */
    private fun getTransferSession(host: String, port: Int, username: String, password: String): Session {
        val config = Properties()
        config["StrictHostKeyChecking"] = "yes"
        val jsch = JSch()
        val knownHosts = File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts")
        // The file is loaded only when it is a regular file; otherwise no host keys are known and
        // the connection fails.
        if (knownHosts.isFile) {
            jsch.setKnownHosts(knownHosts.absolutePath)
        }
        return jsch.getSession(username, host, port).apply {
            this.setConfig(config)
            this.setPassword(password)
            this.connect()
        }.also {
            // The message is printed only after connect has returned without throwing.
            println(Res.format(Res.fileTransferTools_3, host, port))
        }
    }

    /**
     * 传输必要文件.<br>
     * 包括以下文件或目录:<br>
     * 1. redo目录<br>
     * 2. log2_pid_xxx<br>
     * 3. cursor和command文件
     */
    fun essentialFilesTransfer(
        host: String,
        port: Int,
        username: String,
        password: String,
        localRootPath: String,
        remoteRootPath: String
    ) {
        // Reading the local conf first means a bad local file fails before any network connection
        // is made.
        val localReplicationConfPath = Paths.get(localRootPath, "conf", "replication.xml")
        val remoteReplicationConfPath = Paths.get(remoteRootPath, "conf", "replication.xml")

        val localReplicationConf = getReplicationConf(localReplicationConfPath.toFile(), localRootPath)

        // The session is connected only once the local conf is read, and is closed by the use block.
        val session = getTransferSession(host, port, username, password)
        SshTransferTools(session).use { sshTool ->
            FileTransferTools.download(sshTool, remoteReplicationConfPath.toString(), localRootPath)
            // The downloaded remote conf is read from localRootPath/replication.xml but is
            // resolved against remoteRootPath.
            val tmpReplicationPath = Paths.get(localRootPath, "replication.xml")
            val remoteReplicationConf = getReplicationConf(tmpReplicationPath.toFile(), remoteRootPath)

            // The redo directory is copied before the control files, and ControlFileTransfer works
            // only on local paths, so it needs no SSH tool.
            listOf(
                RedoDirTransfer(sshTool, remoteReplicationConf.get_node().redoPath, localReplicationConf.get_node().redoPath),
                Log2Transfer(sshTool, remoteRootPath, localRootPath),
                ControlFileTransfer(localRootPath, localReplicationConf.get_node().redoPath)
            ).forEach {
                println(Res.format(Res.fileTransferTools_4, it::class.java.name))
                it.transferDiff()
            }

            // The copy is removed only when every step succeeds; if a step throws, the file stays
            // in the local root.
            tmpReplicationPath.toFile().deleteRecursively()
        }

    }

    /**
     * 传输剩余文件.<br>
     * 包括以下文件或目录:<br>
     * 1. logz 目录
     */
    fun remainingFilesTransfer(
        host: String,
        port: Int,
        username: String,
        password: String,
        localRootPath: String,
        remoteRootPath: String
    ) {
        val localReplicationConfPath = Paths.get(localRootPath, "conf", "replication.xml")
        val remoteReplicationConfPath = Paths.get(remoteRootPath, "conf", "replication.xml")

        val localReplicationConf = getReplicationConf(localReplicationConfPath.toFile(), localRootPath)

        // The session is connected only once the local conf is read, and is closed by the use block.
        val session = getTransferSession(host, port, username, password)
        SshTransferTools(session).use { sshTool ->
            FileTransferTools.download(sshTool, remoteReplicationConfPath.toString(), localRootPath)
            val tmpReplicationPath = Paths.get(localRootPath, "replication.xml")
            val remoteReplicationConf = getReplicationConf(tmpReplicationPath.toFile(), remoteRootPath)

            println(Res.format(Res.fileTransferTools_4, "logz"))
            // logz is copied from the remote backup path to the local backup path.
            LogzTransfer(sshTool, remoteRootPath, remoteReplicationConf.get_node().backupPath, localReplicationConf.get_node().backupPath).transferDiff()

            tmpReplicationPath.toFile().deleteRecursively()
        }

    }

    private fun getReplicationConf(confFile: File, rootPath: String): ReplicationConf {
        return ReplicationConf.read(confFile, true, rootPath)
    }
}
