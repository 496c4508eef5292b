/*
 * Helpers that check the host system and local paths: getSize refuses to run on Windows, checks
 * that the path exists, then runs du -s on it and returns the first number du prints.
 * checkFolderPath throws unless the path is an existing directory, and every failure is raised as
 * a runtime exception built by Res.
 */
package kd.bos.olap.repairTools

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths

object FileTools {
    /***
     * 获取文件或文件夹大小（du -s 的统计值）
     */
    fun getSize(path: String): Long {
        if (checkIsWindows()) {
            throw Res.getRuntimeException(Res.fileToolsException_1);
        }
        val file: File = Paths.toFile(path)
        if (!file.exists()) {
            throw Res.getRuntimeException(Res.fileToolsException_2,
                path);
        }
        // 参数逐个传入，路径中含空格时不会被拆开
        val process = Runtime.getRuntime().exec(arrayOf("du", "-s", file.absolutePath))
        return try {
            val content: String?
            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { reader -> content = reader.readLine()
                process.waitFor()
                // du prints the size and then the path, so for "2048\t/data" fields[0] is "2048";
                // a non-numeric field throws and is rewrapped too.
                val fields: List<String> = content!!.split(Regex("\\s+")).dropLastWhile { it.isEmpty() }
                java.lang.Long.valueOf(fields[0])
            }
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.fileToolsException_3,
                e);
        }
    }

    /**
     * 检查当前环境是否是 Windows
     */
    fun checkIsWindows(): Boolean {
        val property = System.getProperty("os.name")
        return property.contains("win", ignoreCase = true)
    }

    fun checkFolderPath(folderPath: String) {
        val folder: File = Paths.toFile(folderPath)
        if (!folder.exists() || !folder.isDirectory) {
            throw Res.getRuntimeException(Res.fileToolsException_4,
                folderPath);
        }
    }
}
