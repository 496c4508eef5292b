/*
 * Scheduled draw step that renders and prints only when the value has risen past the last drawn
 * one, so idle ticks print nothing.
 */
package kd.bos.olap.progressBar

class ProgressAction(
    private val progress: ProgressState,
    private val renderer: ProgressRenderer,
    private val printer: ProgressPrinter,
) : Runnable {
    private var last = progress.startValue
    private fun refresh(){
        if (progress.currentValue > last){
            val rendered = renderer.render(progress)
            printer.print(rendered)
            last = progress.currentValue
        }
    }
    override fun run() {
        this.refresh()
        // Once the state is closed, this ends the console line.
        if (!progress.alive) {
            printer.close()
        }
    }
}
