/*
 * Compares every cube on two servers. The cube lists are checked by count and then by name at each
 * position, and each cube's structure and data go through one shared CubeComparison; the first
 * difference throws ComparisonException.
 */
package kd.bos.olap.autoProxys

import kd.bos.olap.tool.Res

class DatabaseComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {

    fun compare() {
        val cubes1 = server1.cubes
        val cubes2 = server2.cubes

        if (cubes1.size != cubes2.size) {
            throw ComparisonException(spliceMessage(Res.databaseComparison_1, cubes1.size, cubes2.size))
        }

        val cubeComparison = CubeComparison(server1, server2)

        for (i in cubes1.indices) {
            // Cubes are paired by position, so the same names in a different order fail here.
            if (cubes1[i] != cubes2[i]) {
                throw ComparisonException(spliceMessage(Res.format(Res.databaseComparison_2, i), cubes1[i], cubes2[i]))
            }
            cubeComparison.compare(cubes1[i])
        }
    }

    private fun spliceMessage(description: String, content1: Any?, content2: Any?): String {
        return "$description${Res.cubeComparison_8}，(${server1.serverIP}):[$content1] (${server2.serverIP}):[$content2]"

    }
}
