/*
 * Writes the end LSN of the newest local redo log into the database's olap.control file. The
 * newest redo file is picked by the hexadecimal LSN taken from each file name. The last real LSN
 * inside that file becomes the end LSN. The control file's other two values are carried over from
 * what was read, or set to 0 when nothing was read.
 */
package kd.bos.olap.repairTools

import java.nio.file.Path
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.tools.ReplicationTool

class ControlFileTransfer(private val localDir: String, private val localRedoDir: String) : ITransfer {
    private val tool = ReplicationTool()

    /**
     * get the last real lsn of the newest redo log
     */
    private fun getEndLsn(): Long {
        val localRedoPath = Paths.get(localRedoDir)
        val localRedoList = FileTransferTools.getLocalFileList(localRedoPath, ext = "redo")
        // Comparing parsed hex values rather than text means an LSN part "100" (256) beats "FF"
        // (255).
        val maxRedoFileName = localRedoList.maxByOrNull { FileTransferTools.getRedoLsn(it).toLong(16) }
        return if (maxRedoFileName == null) {
            // With no redo files there is no end LSN, and transferDiff treats 0 as nothing to
            // write.
            0L
        } else {
            val redoRealLsnRange = LSNUtil.getRealLsnRangeByFile(Paths.get(localRedoDir, maxRedoFileName).toFile())
            redoRealLsnRange.last
        }
    }

    private fun updateEndLsnToControl(filePath: Path, endLsn: Long) {
        // The control info is read before the file may be created; when the read gives null, the
        // first and third values are written as 0.
        val controlInfo = tool.readOlapControl(filePath.toString())
        if (!filePath.toFile().exists()) {
            filePath.toFile().createNewFile()
        }
        tool.updateOlapControl(filePath.toString(), controlInfo?.first ?: 0L, endLsn, controlInfo?.third ?: 0L)
    }

    override fun transferDiff() {
        val controlFilePath = Paths.get(localDir, "database", "olap.control")
        // The redo directory is scanned once, so the check and the update use the same end LSN.
        val endLsn = getEndLsn()
        if (endLsn == 0L) return
        updateEndLsnToControl(controlFilePath, endLsn)
    }
}
