// Stand-in for the OLAP server library's engine, as plain files (shared/stubs.md): a database folder
// holds one folder per cube with cube.metaB2 (metadata JSON), cube.metaE2 (every metadata change, one
// JSON a line), cube.metaH2 (metadata version), cube.data (rows, one JSON array a line: measures,
// then one member per dimension) and cube.computing (scripts received; there is no calculation engine).
package kd.bos.olapServer2.server

import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.ArrayNode
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext

class OlapServer(private val olapPath: String, private val replicationContext: ReplicationContext) : Closeable {

    private fun cubeFolder(session: OlapSession) = File(olapPath, session.cubeName)

    /** Merges new dimensions, new members and new measures into the cube's metadata. */
    fun updateMetadata(cmd: MetadataCommandInfo, session: OlapSession) {
        val folder = cubeFolder(session).apply { mkdirs() }
        val metadata = CubeFiles.readMetadata(folder) ?: MetadataCommandInfo()
        cmd.dimensions.forEach { dimension ->
            val old = metadata.dimensions.find { it.name == dimension.name }
            if (old == null) {
                metadata.dimensions.add(dimension)
            } else {
                old.members.addAll(dimension.members.filter { it !in old.members })
            }
        }
        metadata.measures.addAll(cmd.measures.filter { it !in metadata.measures })
        CubeFiles.writeMetadata(folder, metadata, cmd)
    }

    /** Appends the rows; every row must hold one value per measure and one member per dimension. */
    fun write(cmd: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val folder = cubeFolder(session)
        val metadata = CubeFiles.readMetadata(folder) ?: throw RuntimeException("Cube ${session.cubeName} does not exist")
        val width = metadata.measures.size + metadata.dimensions.size
        val rows = reader.lineSequence().filter { it.isNotEmpty() }.map { line ->
            val row = try {
                CubeFiles.mapper.readTree(line)
            } catch (ex: Exception) {
                null
            }
            if (row !is ArrayNode || row.size() != width) {
                throw RuntimeException("Row $line of cube ${session.cubeName} is not an array of $width values")
            }
            CubeFiles.mapper.writeValueAsString(row)
        }.toList()
        File(folder, CubeFiles.DATA).appendText(rows.joinToString("") { it + "\n" })
    }

    fun computing(cmd: ComputingCommandInfo, session: OlapSession) {
        val folder = cubeFolder(session)
        if (CubeFiles.readMetadata(folder) == null) throw RuntimeException("Cube ${session.cubeName} does not exist")
        File(folder, CubeFiles.COMPUTING).appendText(cmd.script + "\n")
    }

    /** Writes the cube folder's files to the stream as a zip. */
    fun backup(cmd: BackupCommandInfo, session: OlapSession, output: OutputStream) {
        val files = cubeFolder(session).listFiles()?.filter { it.isFile }
            ?: throw RuntimeException("Cube ${session.cubeName} does not exist")
        val zip = ZipOutputStream(output)
        files.sortedBy { it.name }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.name))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        zip.finish()
    }

    /** Replaces the cube folder by the files of a zip made by backup; a zip cut short fails. */
    fun recovery(cmd: RecoveryCommandInfo, session: OlapSession, input: InputStream) {
        val folder = cubeFolder(session)
        val restored = File(olapPath, ".${session.cubeName}.recovery").apply { deleteRecursively(); mkdirs() }
        // ZipFile reads the zip's closing directory, which a backup cut short lacks.
        val copy = File.createTempFile("recovery", ".zip")
        try {
            copy.outputStream().use { input.copyTo(it) }
            ZipFile(copy).use { zip ->
                if (zip.size() == 0) throw RuntimeException("The backup of cube ${session.cubeName} is empty")
                zip.entries().asSequence().forEach { entry ->
                    File(restored, File(entry.name).name).outputStream().use { zip.getInputStream(entry).copyTo(it) }
                }
            }
        } finally {
            copy.delete()
        }
        folder.deleteRecursively()
        if (!restored.renameTo(folder)) throw RuntimeException("Cannot restore cube ${session.cubeName} into $folder")
    }

    override fun close() {
    }
}

/** The cube folder's file names and the reading and writing of its metadata. */
object CubeFiles {
    const val METADATA = "cube.metaB2"
    const val HISTORY = "cube.metaE2"
    const val VERSION = "cube.metaH2"
    const val DATA = "cube.data"
    const val COMPUTING = "cube.computing"

    // The metadata file holds no command type, so a missing type reads as the type asked for.
    val mapper: ObjectMapper = JsonMapper.builder().enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL).build()

    fun readMetadata(folder: File): MetadataCommandInfo? {
        val file = File(folder, METADATA)
        return if (file.isFile) mapper.readValue(file, MetadataCommandInfo::class.java) else null
    }

    /** Writes the metadata, adds the change to the history and sets version 2. */
    fun writeMetadata(folder: File, metadata: MetadataCommandInfo, change: Any) {
        File(folder, METADATA).writeText(metadataJson(metadata, false))
        File(folder, HISTORY).appendText(mapper.writeValueAsString(change) + "\n")
        File(folder, VERSION).writeText("2")
    }

    /** The metadata without its command type. */
    fun metadataJson(metadata: MetadataCommandInfo, indent: Boolean): String {
        val node = mapper.valueToTree<ObjectNode>(metadata).apply { remove("type") }
        return if (indent) mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node) else mapper.writeValueAsString(node)
    }
}
