/*
 * Reports on a timer the progress of a redo run that another thread records in a shared context
 * array. The array holds the start, end and current versions as Long values, with -1 meaning not
 * yet known, plus a queue of error messages. Each tick creates the progress bar once both bounds
 * are known, moves it to the current version and moves queued errors into a file. Cancelling runs
 * a final tick and then closes the bar and the file.
 */
package kd.bos.olap.repairTools

import java.io.BufferedWriter
import java.io.FileOutputStream
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kd.bos.olap.progressBar.ProgressBar
import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths

// context: start version, end version, current version, queue of error messages
internal class TransactionRedoTask(
    val taskName: String, errorMsgFilePath: String,
    val context: Array<Any?>
) : TimerTask() {

    var progressBar: ProgressBar? = null

    /**
     * FileOutputStream opens without append, so an existing error file is emptied when the task is
     * created.
     */
    val errorMsgFileWriter: BufferedWriter

    var errorCount = 0

    init {
        val errorFile = Paths.get(errorMsgFilePath).toFile()
        if (!errorFile.exists()) {
            errorFile.createNewFile()
        }
        errorMsgFileWriter = FileOutputStream(errorFile).bufferedWriter()
    }

    /**
     * Synchronized so a timer tick and the final run inside cancel never write to the bar or the
     * file at the same time.
     */
    @Synchronized
    override fun run() {
        val startVersion = context[0] as Long
        val endVersion = context[1] as Long
        val currentVersion = context[2] as Long
        val errorMessages = context[3] as ConcurrentLinkedQueue<String>
        // The bar is built once. For example, start 10 and end 19 give a total of 10 versions.
        if (progressBar == null && startVersion != -1L && endVersion != -1L) {
            println(Res.format(Res.olapServerToolsMain_123, startVersion, endVersion, endVersion - startVersion + 1))
            progressBar = ProgressBar(
                taskName, 0,
                endVersion - startVersion + 1
            )
        }
        // With start 10, current 14 steps the bar to 5 of 10.
        if (progressBar != null && currentVersion != -1L) {
            progressBar?.stepTo(currentVersion - startVersion + 1)
        }
        while (errorMessages.isNotEmpty()) {
            // errorCount keeps growing across ticks, so the extra message shows the total written
            // so far.
            errorCount += 1
            errorMsgFileWriter.write(errorMessages.poll())
            errorMsgFileWriter.newLine()
        }

        progressBar?.extraMessage = Res.format(Res.olapServerToolsMain_124, errorCount)
    }

    @Synchronized
    override fun cancel(): Boolean {
        // A last run draws the final progress and takes the messages queued since the last tick.
        run()
        progressBar?.close()
        errorMsgFileWriter.close()
        return super.cancel()
    }
}
