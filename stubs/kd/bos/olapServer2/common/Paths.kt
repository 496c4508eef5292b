// Stand-in for the OLAP server library's path helper: plain java.io/java.nio file access.
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)

    fun toFile(path: String): File = File(path)

    fun toFile(parent: String, child: String): File = File(parent, child)

    fun createInputStream(path: String): InputStream = createInputStream(File(path))

    fun createInputStream(file: File): InputStream = FileInputStream(file)

    fun createOutputStream(path: String): OutputStream = createOutputStream(File(path))

    fun createOutputStream(file: File): OutputStream = FileOutputStream(file)
}
