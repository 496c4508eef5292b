package kd.bos.olap.progressBar

import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class ProgressBar(
    taskName: String,
    startValue: Long,
    maxValue: Long,
    updateIntervalMillis: Long,
    elapsedBeforeStart: Duration,
	renderer: ProgressRenderer,
    printer: ProgressPrinter,
):AutoCloseable{
    private val threadName = "ProgressBar"
	private val progressState = ProgressState(taskName, maxValue, startValue, elapsedBeforeStart)
	private val action = ProgressAction(progressState, renderer, printer)
    private val scheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(
		1,
		ThreadFactory { runnable ->
			Executors.defaultThreadFactory().newThread(runnable).apply {
				name = threadName
				isDaemon = true
			}
		}
    )
    /**
     * Refreshes on the single daemon thread from time zero; a daemon thread never keeps the JVM
     * alive if close is skipped.
     */
    private val scheduledTask: ScheduledFuture<*> = scheduledThreadPoolExecutor.scheduleAtFixedRate(
		action, 0, updateIntervalMillis, TimeUnit.MILLISECONDS
	)

    /**
     * Defaults: redraw every second, no earlier elapsed time, colored block style, written to
     * standard error.
     */
    constructor(
        task: String,
        startValue: Long,
        maxValue: Long,
    ):this(
        task, startValue, maxValue,
        1000L, Duration.ZERO,
        ProgressRenderer(ProgressStyle.COLORFUL_UNICODE_BLOCK), ProgressPrinter(System.err)
	)

	var extraMessage: String
		get() = progressState.extraMessage
		set(value){
			progressState.extraMessage = value
		}
    fun stepBy(n: Long) = progressState.stepBy(n)

	fun stepBy(n: Int) = progressState.stepBy(n.toLong())

	fun stepTo(n: Long) = progressState.stepTo(n)

    fun step(): ProgressBar{
		progressState.stepBy(1L)
		return this
	}

    /**
     * Stops the periodic task, marks the state closed, then runs one last refresh on the same
     * thread and waits for it, so the final value is drawn and the printer closed before
     * returning; the executor is then shut down, so its thread ends with the bar.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun close() {
		scheduledTask.cancel(false)
		progressState.close()
		// Same single-thread executor, so this cannot overlap a refresh still in progress.
		scheduledThreadPoolExecutor.schedule(action, 0, TimeUnit.NANOSECONDS).get()
		scheduledThreadPoolExecutor.shutdown()
	}
}
