/*
 * Builds per-day and per-folder statistics for an OLAP data directory tree: counts of redo files,
 * summed backup sizes, command counts taken from file names, and total size of each cube folder.
 * Each method lists one directory and folds what it finds into a map. The three date-keyed maps
 * use an integer in yyyyMMdd form and come back sorted so that they iterate in ascending date
 * order. listFiles() returns null for a path that is not a readable directory, so each `!!` turns
 * that case into a NullPointerException.
 */
package kd.bos.olap.repairTools

import java.io.File
import java.text.SimpleDateFormat
import java.util.SortedMap

import kd.bos.olapServer2.common.Paths

object IndicatorTools {
    fun getRedoNumMap(redoFolderPath: String): Map<Int, Int> {
        val result = mutableMapOf<Int, Int>()
        // The bucket is the file's last-modified time formatted as a local-time day, so files
        // written on the same calendar day share one count.
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        for (redoFile in Paths.toFile(redoFolderPath).listFiles()!!) {
            if (redoFile.isFile && redoFile.name.endsWith(".redo")) {
                val date = dateFormat.format(redoFile.lastModified()).toInt()
                if (result.containsKey(date)) {
                    result[date] = result[date]!! + 1
                } else {
                    result[date] = 1
                }
            }
        }
        // Sorted by the integer key, which orders chronologically because yyyyMMdd digits compare
        // the same way dates do.
        return result.toSortedMap()
    }

    fun getBackupSizeMap(backupFolderPath: String): SortedMap<Int, Long> {
        val result = mutableMapOf<Int, Long>()
        for (folder in Paths.toFile(backupFolderPath).listFiles()!!) {
            if (folder.isDirectory && (folder.name.endsWith("total") || folder.name.endsWith("increment"))) {
                // The first eight characters of the folder name are read as its date; a shorter or
                // non-numeric name throws here.
                val date = folder.name.substring(0, 8).toInt()
                val totalSize = FileTools.getSize(folder.absolutePath)
                // Several backups on one day, for example a total and an increment, are added
                // together rather than overwriting each other.
                if (result.containsKey(date)) {
                    result[date] = result[date]!! + totalSize
                } else {
                    result[date] = totalSize
                }
            }
        }
        return result.toSortedMap()
    }

    fun getCommandsNumMap(databaseFolderPath: String): Map<Int, Int> {
        val result = mutableMapOf<Int, Int>()
        val dateFormat = SimpleDateFormat("yyyyMMdd")
        for (folder in Paths.toFile(databaseFolderPath).listFiles()!!) {
            if (folder.isDirectory) {
                for (file in folder.listFiles()!!) {
                    val fileName = file.name
                    if (fileName.startsWith("commands_")) {
                        // the command count is the distance between the two numbers in the file name
                        val firstUnderscore = fileName.indexOf("_")
                        val lastUnderscore = fileName.lastIndexOf("_")
                        val dot = fileName.lastIndexOf(".")
                        // For commands_100_250.x this gives abs(100 - 250) = 150. With only one
                        // underscore, the first substring is empty and toInt() throws.
                        val num = Math.abs(fileName.substring(firstUnderscore + 1, lastUnderscore).toInt() - fileName.substring(lastUnderscore + 1, dot).toInt())
                        val date = dateFormat.format(file.lastModified()).toInt()
                        if (result.containsKey(date)) {
                            result[date] = result[date]!! + num
                        } else {
                            result[date] = num
                        }
                    }
                }

            }
        }
        return result.toSortedMap()
    }

    /**
     * Unlike the methods above, the result is keyed by folder name and is not sorted.
     */
    fun getAllCubeSize(databasePath: String): Map<String, Long> {
        val result = mutableMapOf<String, Long>()
        val cubeFolderArray = Paths.toFile(databasePath).listFiles()!!
        for (folder in cubeFolderArray) {
            if (folder.isDirectory) {
                result[folder.name] = FileTools.getSize(folder.absolutePath)
            }
        }
        return result
    }
}
