// Stand-in for the OLAP server library's redo file helpers. A redo file is named after its first LSN
// (16 hex digits as 8_8, e.g. 00000000_0000001a.redo) and holds records written with
// DataOutputStream: writeLong(lsn), writeUTF(cube), writeUTF(command text). An empty file gives an
// empty range.
package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.io.EOFException
import java.io.File

data class RedoRecord(val lsn: Long, val cube: String, val command: String)

/** Every record of a redo file, in file order. */
fun readRedoRecords(file: File): List<RedoRecord> {
    val records = mutableListOf<RedoRecord>()
    DataInputStream(file.inputStream().buffered()).use {
        while (true) {
            val lsn = try {
                it.readLong()
            } catch (ex: EOFException) {
                break
            }
            records.add(RedoRecord(lsn, it.readUTF(), it.readUTF()))
        }
    }
    return records
}

object LSNUtil {
    /** first..last LSN of the file's records. */
    fun getRealLsnRangeByFile(file: File): LongRange {
        val records = readRedoRecords(file)
        return if (records.isEmpty()) LongRange.EMPTY else records.first().lsn..records.last().lsn
    }
}
