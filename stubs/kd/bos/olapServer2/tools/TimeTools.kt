// Stand-in for the OLAP server library's time helper.
package kd.bos.olapServer2.tools

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

fun getCurrentTime(): String = LocalDateTime.now().format(timeFormat)
