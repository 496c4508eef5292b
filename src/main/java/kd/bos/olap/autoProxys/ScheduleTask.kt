/*
 * Base for periodic jobs: execute() works out the delay to the first run and hands executeCore()
 * to the shared scheduler at a fixed rate. dealException lets subclasses run one step, log any
 * failure under the task name and carry on with null.
 */
package kd.bos.olap.autoProxys

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.Logger

abstract class ScheduleTask(private val initialExecutionHour: Int,
                            private val initialExecutionMinute: Int,
                            private val initialExecutionSecond: Int,
                            private val taskInterval: Long,
                            private val logger: Logger) {
    protected abstract val taskName: String
    fun execute()
    {
        // Hour -1 means starting after one second; otherwise the next occurrence of the configured
        // time is used, so 02:00:00 set at 03:00 rolls over to tomorrow, giving about 82800
        // seconds.
        val initialDelay = if(initialExecutionHour == -1) 1L else{
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, initialExecutionHour)
            calendar.set(Calendar.MINUTE, initialExecutionMinute)
            calendar.set(Calendar.SECOND, initialExecutionSecond)
            if(calendar.time <= Date())
            {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            (calendar.time.time - Date().time) / 1000
        }
        // taskInterval is in seconds, and an exception escaping executeCore stops all later runs
        // of this task, as ScheduledExecutorService defines.
        OlapAutoProxyMain.executorService.scheduleAtFixedRate({executeCore()}, initialDelay, taskInterval, TimeUnit.SECONDS)
    }
    protected abstract fun executeCore()

    protected fun <T> dealException(tryBlock: () -> T, beforeLogException: (Exception) -> Unit = {}): T? {
        try{
            return tryBlock()
        }catch (ex: Exception)
        {
            beforeLogException(ex)
            // A ComparisonException is logged as a warning without a stack trace, and any other
            // exception as an error with one.
            if(ex is ComparisonException)
            {
                logger.selfWarn(ex.message)
            }
            else
            {
                logger.selfError(ex.message, ex)
            }
        }
        return null
    }

    protected fun Logger.selfInfo(message: String?) = this.info("{} - {}", taskName, message)
    protected fun Logger.selfWarn(message: String?) = this.warn("$taskName - $message")
    protected fun Logger.selfError(message: String?) = this.error("$taskName - $message")
    protected fun Logger.selfError(message: String?, ex: Exception) = this.error("{} - {}", taskName, message, ex)
}
