/*
 * Redraws one console line per print using a carriage return; close ends the line and flushes.
 */
package kd.bos.olap.progressBar

import java.io.PrintStream

class ProgressPrinter(val out: PrintStream): AutoCloseable {
	private val carriageReturn = "\r"
    fun print(str: String){
		out.print(carriageReturn + str)
	}
    override fun close() {
		out.println()
		out.flush()
	}
}
