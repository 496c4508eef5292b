/*
 * Copies the logz files from each cube's remote backup folder into the same-named local backup
 * folder. The cube names come from the remote database directory, which is listed once at
 * construction.
 */
package kd.bos.olap.repairTools

import java.nio.file.Path

import kd.bos.olapServer2.common.Paths

class LogzTransfer(
    private val sshTransferTools: SshTransferTools,
    private val remoteDir: String,
    private val remoteBackupDir: String,
    private val localBackupDir: String
) : ITransfer {
    private val remoteCubeList = FileTransferTools.getRemoteFileList(
        this.sshTransferTools, Paths.get(this.remoteDir, "database"), true)

    private fun findLogzDiff(): List<Pair<Path, Path>> {
        return this.remoteCubeList.flatMap { cube ->
            val cubeName = FileTransferTools.getFileNameWithOutExt(cube)

            val remoteFileList = FileTransferTools.getRemoteFileList(
                this.sshTransferTools,
                Paths.get(this.remoteBackupDir, cubeName),
                false,
                "logz"
            )

            // Pairs each remote logz file with the local cube backup folder it is downloaded into.
            remoteFileList.map { file ->
                Pair(
                    Paths.get(this.remoteBackupDir, cubeName, file),
                    Paths.get(this.localBackupDir, cubeName)
                )
            }
        }
    }

    override fun transferDiff() {
        FileTransferTools.download(this.sshTransferTools, this.findLogzDiff())
    }
}
