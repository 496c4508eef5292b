// Stand-in for the OLAP server library's bitmap check: for each cube folder of the database (a
// folder holding cube.metaB2), prints its count of *.bitmap files against its number of dimensions
// in cube.metaB2, then names the cubes where they differ.
package kd.bos.olapServer2.tools

import java.io.File
import kd.bos.olapServer2.server.CubeFiles

object BitMapCheckTool {
    fun checkBitMap(database: String) {
        val cubes = File(database).listFiles { file -> File(file, CubeFiles.METADATA).isFile }.orEmpty().sortedBy { it.name }
        val differing = cubes.filter { cube ->
            val bitmaps = cube.listFiles { file -> file.isFile && file.name.endsWith(".bitmap") }.orEmpty().size
            val dimensions = CubeFiles.readMetadata(cube)!!.dimensions.size
            println("${cube.name}: bitmap files $bitmaps, dimensions $dimensions")
            bitmaps != dimensions
        }
        println("Cubes whose bitmap files differ from their dimensions: ${differing.joinToString { it.name }.ifEmpty { "none" }}")
    }
}
