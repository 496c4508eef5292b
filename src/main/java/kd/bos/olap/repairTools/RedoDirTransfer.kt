/*
 * Brings the local redo directory up to date by downloading the remote redo files whose log
 * sequence numbers start at the newest local one. Both directory listings are taken at
 * construction, so files added later are not seen by transferDiff.
 */
package kd.bos.olap.repairTools

import java.nio.file.Path

import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths

class RedoDirTransfer(
    private val sshTransferTools: SshTransferTools,
    private val remoteRedoDir: String,
    private val localRedoDir: String
) : ITransfer {

    private val remoteFileList = FileTransferTools.getRemoteFileList(
        this.sshTransferTools, Paths.get(this.remoteRedoDir), false, "redo")
    private val localFileList = FileTransferTools.getLocalFileList(Paths.get(this.localRedoDir), false, "redo")

    private fun findDiff() : List<Pair<Path, Path>> {
        // LSNs are hexadecimal; a file whose LSN text is not hex throws NumberFormatException.
        // With no local files the maximum defaults to 0.
        val localMaxLsn = localFileList.maxOfOrNull { java.lang.Long.parseLong(FileTransferTools.getRedoLsn(it), 16)} ?: 0L
        val remoteMinLsn = remoteFileList.minOfOrNull { java.lang.Long.parseLong(FileTransferTools.getRedoLsn(it), 16)} ?: 0L

        // When the oldest remote file is newer than the newest local one, the files in between are
        // missing on both sides. With no local files, any remote minimum above zero also throws.
        if (localMaxLsn < remoteMinLsn) {
            throw Res.getRuntimeException(Res.FileTransferTools_2)
        }

        // The comparison uses >=, so the newest local file is fetched again. Local max 1A with
        // remote 18, 1A, 1C downloads 1A and 1C.
        return remoteFileList.filter {
            java.lang.Long.parseLong(FileTransferTools.getRedoLsn(it), 16) >= localMaxLsn
        }.map {
            Pair(Paths.get(this.remoteRedoDir, it), Paths.get(this.localRedoDir))
        }
    }

    override fun transferDiff() {
        FileTransferTools.download(this.sshTransferTools, this.findDiff())
    }

}
