/*
 * Runs a data comparison between two OLAP servers and raises a health report when every round
 * fails. executeCore builds one OlapServerHelper per configured address with the shared
 * credentials, then repeats DatabaseComparison a set number of times with a pause between rounds.
 * One passing round is enough. Otherwise the task looks for the server whose replication status is
 * Master, trying server1 before server2, and commits an Error-level health report with the last
 * failure message to it. ComparisonException is logged as a warning and any other exception as an
 * error, and none of them is rethrown.
 */
package kd.bos.olap.autoProxys

import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger

class ComparisonTask(
    private val config: ComparisonTaskConfig,
    private val user: Pair<String, String>,
    private val logger: Logger
) : ScheduleTask(
    config.comparisonHour,
    config.comparisonMinute,
    config.comparisonSecond,
    config.comparisonTaskInterval,
    logger
) {
    override val taskName: String = "ComparisonTask"

    override fun executeCore() {
        // Stays false when comparisonNumber is zero, so with no rounds run the master lookup and
        // report still happen, with an empty lastException.
        var hasOnePass = false
        var lastException = ""
        val server1 = OlapServerHelper(
            config.comparisonServerIP1,
            user
        )
        val server2 = OlapServerHelper(
            config.comparisonServerIP2,
            user
        )
        (0 until config.comparisonNumber).forEach { time ->
            logger.selfInfo("Start the $time time data comparison")
            try {
                DatabaseComparison(server1, server2).compare()
                hasOnePass = true
            } catch (ex: Exception) {
                lastException = ex.message ?: "No Exception Message."
                if (ex is ComparisonException) {
                    logger.selfWarn(ex.message)
                } else {
                    logger.selfError(ex.message, ex)
                }
            }
            // 最后一轮的时候 就不用等待了
            if (time != config.comparisonNumber - 1) {
                Thread.sleep(config.comparisonInterval * 1000L)
            }
        }
        if (!hasOnePass) {
            var masterServer: OlapServerHelper? = null
            try {
                // 只有一轮都没过的情况 就认为是主机问题
                if (server1.getReplicationStatus() == "Master") {
                    masterServer = server1
                }
            } catch (ex: Exception) {
                if (ex is ComparisonException) {
                    logger.selfWarn(ex.message)
                } else {
                    logger.selfError(ex.message, ex)
                }
            }
            // server2 is asked only when server1 is not Master or its status call threw.
            if (masterServer == null) {
                try {
                    if (server2.getReplicationStatus() == "Master") {
                        masterServer = server2
                    }
                } catch (ex: Exception) {
                    if (ex is ComparisonException) {
                        logger.selfWarn(ex.message)
                    } else {
                        logger.selfError(ex.message, ex)
                    }
                }
            }
            if (masterServer == null) {
                logger.selfError("Comparison failed! but no server is master")
            } else {
                val reportId = "AutoProxy-ComparisonFailed-${getCurrentTime()}"
                val report = HealthReport(
                    id = reportId,
                    cube = null,
                    message = "AutoProxy-ComparisonFailed: $lastException",
                    level = HealthReportLevel.Error,
                    forbidPrivilege = 0
                )
                logger.selfInfo("Comparison failed! Commit a health report To ${masterServer.serverIP}: $report")
                // A failed commit is only logged, and the completion message below is still
                // written.
                try {
                    masterServer.commitHealthReport(report)
                } catch (ex: Exception) {
                    if (ex is ComparisonException) {
                        logger.selfWarn(ex.message)
                    } else {
                        logger.selfError(ex.message, ex)
                    }
                }
                logger.selfInfo("Complete Commit a health report.")
            }
        }
    }
}
