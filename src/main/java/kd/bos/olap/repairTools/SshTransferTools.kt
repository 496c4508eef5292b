/*
 * Runs remote commands and SFTP file operations over one JSch session passed in by the caller.
 * Every method opens its own channel, connects it, does one job and disconnects it through the
 * private use helper, so no channel state is kept between calls. SFTP failures are rethrown as
 * runtime exceptions built from Res messages that name the path concerned. Close disconnects the
 * shared session, so it belongs after the last operation.
 */
package kd.bos.olap.repairTools

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.Session
import kd.bos.olap.tool.Res
import java.io.Closeable
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * ssh 文件传输工具
 */
class SshTransferTools(private val session: Session) : Closeable {

    /**
     * 在服务器上运行命令
     * @param command 待运行的命令
     * @return 被标准输出流和标准错误流交替插入的输出列表
     */
    fun commandExec(command: String): List<String> {
        // Both reader threads add to this list at once, so it must be thread-safe; lines from the
        // two streams land in arrival order, not grouped by stream.
        val response = CopyOnWriteArrayList<String>()
        (session.openChannel("exec") as ChannelExec).use {
            it.setCommand(command)
            // The streams are taken before connect, so output that arrives at once is not lost.
            val std = it.inputStream
            val err = it.errStream
            it.connect()
            // Each stream gets its own thread so that output waiting on one stream cannot stall
            // reading of the other; blank lines are dropped.
            val tStd = thread { std.bufferedReader().use { r -> r.forEachLine { l -> if (l.isNotEmpty()) response.add(l) } } }
            val tErr = thread { err.bufferedReader().use { r -> r.forEachLine { l -> if (l.isNotEmpty()) response.add(l) } } }
            // Both joins must finish inside use, because use disconnects the channel on return and
            // that would cut the reads short.
            tStd.join()
            tErr.join()
        }
        return response
    }

    /**
     * 获取文件列表
     */
    fun getFileList(dirPath: String): List<ChannelSftp.LsEntry> =
            (session.openChannel("sftp") as ChannelSftp).use {
                // The try also covers connect and the listing itself, so any failure comes back as
                // the same message naming dirPath.
                try {
                    it.connect()
                    // ls is assumed to return a Vector of LsEntry; the filter then drops the "."
                    // and ".." entries.
                    @Suppress("UNCHECKED_CAST")
                    (it.ls(dirPath) as Vector<ChannelSftp.LsEntry>)
                            .filter { entry -> !(entry.filename == "." || entry.filename == "..") }
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.format(Res.fileTransferTools_5, dirPath))
                }
            }

    /**
     * 文件传输
     * 用于获取远程不同格式的文件
     */
    fun getFile(src: String, des: String) {
        (session.openChannel("sftp") as ChannelSftp).use {
            // Here connect sits inside the try, so a connection failure is reported with the same
            // message as a failed download of src.
            try {
                it.connect()
                it.get(src, des)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.format(Res.fileTransferTools_6, src))
            }
        }
    }

    /**
     * 批量文件传输
     * 用于获取远程不同格式的文件
     */
    fun batchGetFile(files: List<Pair<String, String>>) {
        (session.openChannel("sftp") as ChannelSftp).use {
            // Files go one by one over a single channel; the first failure stops the loop, and
            // files fetched before it stay in place.
            it.connect()
            files.forEach { file ->
                try {
                    it.get(file.first, file.second)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.format(Res.fileTransferTools_6, file.first))
                }
            }
        }
    }

    /**
     * 上传文件
     * 文件类型任意
     */
    fun putFile(src: String, des: String) {
        (session.openChannel("sftp") as ChannelSftp).use {
            // A failing connect here propagates unchanged; only a failed put is wrapped, with the
            // original exception kept as cause.
            it.connect()
            try {
                it.put(src, des)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.format(Res.fileTransferTools_7, src, des), ex)
            }
        }
    }

    /**
     * 批量上传文件
     * 文件类型任意
     */
    fun batchPutFile(files: List<Pair<String, String>>) {
        (session.openChannel("sftp") as ChannelSftp).use {
            // One channel serves the whole list; the first failed upload ends the loop.
            it.connect()
            files.forEach { file ->
                try {
                    it.put(file.first, file.second)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.format(Res.fileTransferTools_7, file.first, file.second), ex)
                }
            }
        }
    }

    /**
     * 删除文件
     */
    fun deleteFile(filePath: String) {
        (session.openChannel("sftp") as ChannelSftp).use {
            it.connect()
            try {
                it.rm(filePath)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.format(Res.fileTransferTools_1, filePath), ex)
            }
        }
    }

    /**
     * 批量删除
     */
    fun batchDeleteFile(files: List<String>) {
        (session.openChannel("sftp") as ChannelSftp).use {
            it.connect()
            // Deletions stop at the first path that fails; earlier paths are already removed.
            files.forEach { f: String ->
                try {
                    it.rm(f)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.format(Res.fileTransferTools_1, f), ex)
                }
            }
        }
    }

    /**
     * Creates one directory; a failure is wrapped with the path and the original exception as
     * cause.
     */
    fun mkdir(path: String) {
        (session.openChannel("sftp") as ChannelSftp).use {
            it.connect()
            try {
                it.mkdir(path)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.format(Res.fileTransferTools_8, path), ex)
            }
        }
    }

    // 执行操作后总是断开通道
    private fun <T : Channel, R> T.use(block: (T) -> R): R = try {
        block(this)
    } finally {
        // Runs in finally, so the channel is disconnected even when block throws.
        this.disconnect()
    }

    /**
     * Disconnects the session itself, not a channel, so any later call on this object opens
     * channels on a disconnected session.
     */
    override fun close() {
        session.disconnect()
    }
}
