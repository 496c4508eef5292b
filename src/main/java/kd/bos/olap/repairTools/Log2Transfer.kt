/*
 * Copies every log2 file from each remote cube folder under database into the matching local cube
 * folder over SSH. The cube list is fetched when the object is constructed, and each transfer
 * lists the files again.
 */
package kd.bos.olap.repairTools

import java.nio.file.Path

import kd.bos.olapServer2.common.Paths

class Log2Transfer(
    private val sshTransferTools: SshTransferTools,
    private val remoteDir: String,
    private val localDir: String
): ITransfer {
    /**
     * This is an SSH listing run in the constructor, so a connection failure surfaces when the
     * object is built.
     */
    private val masterCubeList = FileTransferTools.getRemoteFileList(
        sshTransferTools, Paths.get(this.remoteDir, "database"), true)

    private fun findDiff(): List<Pair<Path, Path>> {
        return masterCubeList.flatMap { cube ->
            val cubeName = FileTransferTools.getFileName(cube)

            val remoteLog2List = FileTransferTools.getRemoteFileList(
                this.sshTransferTools, Paths.get(this.remoteDir, "database", cubeName), false, "log2")

            // Each pair is (remote file path, local destination folder); the second element is the
            // cube directory, not a file name.
            remoteLog2List.map { file -> Pair(
                Paths.get(this.remoteDir, "database", cubeName, file),
                Paths.get(this.localDir, "database", cubeName)
            ) }
        }
    }

    override fun transferDiff() {
        FileTransferTools.download(this.sshTransferTools, this.findDiff())
    }
}
