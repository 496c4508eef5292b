/*
 * Checks how FileTransferTools takes LSNs and base names out of redo, log2, redoz and other file
 * names.
 */
package kd.bos.olap.repairTools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileTransferToolsTest {
    @Test
    fun nameRules() {
        // The two hex parts of a redo name are joined without the underscore.
        assertEquals("000000000000001a", FileTransferTools.getRedoLsn("/r/redoDir/00000000_0000001a.redo"))
        // Only the last extension is removed, and a name without one is returned whole.
        assertEquals("a.b", FileTransferTools.getFileNameWithOutExt("x/a.b.log"))
        assertEquals("cube", FileTransferTools.getFileNameWithOutExt("/db/cube"))
        assertEquals("100", FileTransferTools.getLogStartLsn("commands_100_200.log2"))
        assertEquals("200", FileTransferTools.getLogEndLsn("commands_100_200.log2"))
        // The end LSN of a redoz name is the part after "-", with its underscore dropped.
        assertEquals("00030004", FileTransferTools.getRedozEndLsn("0001_0002-0003_0004.redoz"))
    }
}
