/*
 * Each run relays health reports from the replication slave to the master. It asks both configured
 * servers for their replication status to pick a slave and a master. It then reads the slave's
 * reports tagged fromOtherServer and commits copies to the master, or commits an error report to
 * the master if that read fails. Every remote call goes through dealException, so one failed call
 * is logged and the run continues.
 */
package kd.bos.olap.autoProxys

import kd.bos.olap.tool.Res
import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger

class SynchronizationTask(private val config: SynchronizationTaskConfig, private val user: Pair<String, String>, private val logger: Logger) : ScheduleTask(config.synchronizationHour, config.synchronizationMinute, config.synchronizationSecond, config.synchronizationTaskInterval, logger){
    override val taskName: String
        get() = "SynchronizationTask"

    override fun executeCore() {
        logger.selfInfo("Start SynchronizationTask.")
        val server1 = OlapServerHelper(config.synchronizationServer1, user)
        val server2 = OlapServerHelper(config.synchronizationServer2, user)
        //1、分别查看server1、server2的状态，确定slave服务器和master服务器
        val slaveServer = if (dealException({
                    val status = server1.getReplicationStatus()
                    status == "Slave" || status == "Backup"
                }) == true) server1
            else if (dealException({
                    val status = server2.getReplicationStatus()
                    status == "Slave" || status == "Backup"
                }) == true) server2
            else {
                logger.selfError("Neither ${server1.serverIP} nor ${server2.serverIP} is Slave")
                null
            }
        // The status is requested again here rather than reused, so each run makes up to four
        // status calls.
        val masterServer = if (dealException({ server1.getReplicationStatus() == "Master" }) == true) server1
            else if (dealException({ server2.getReplicationStatus() == "Master" }) == true) server2
            else {
                logger.selfError("Neither ${server1.serverIP} nor ${server2.serverIP} is Master")
                null
            }
        val tag = "fromOtherServer"
        // With no master nothing can be reported, and when neither role is found only the error
        // logs remain.
        if(slaveServer == null && masterServer != null)
        {
            val newReport = HealthReport("AutoProxy-SynchronizationTask-NoSlave", message= Res.SynchronizationTaskException_1, level=HealthReportLevel.Warning, tags = hashSetOf(tag))
            logger.selfInfo("Commit a health report To ${masterServer.serverIP}: $newReport")
            dealException({masterServer.commitHealthReport(newReport)})
        }
        else if(slaveServer != null && masterServer != null)
        {
            //2、对slave服务器调用getHealthReport获取带有FromOtherServer标签的健康报告，记作R
            var exception = ""
            // The failure message is captured before logging so it can go into the error report
            // below.
            val slaveReports: Array<PlainHealthReport>? = dealException(
                    {slaveServer.getHealthReport(tag)},
                    {exception = it.message ?: "No Exception Message."})
            if(slaveReports == null)
            {
                // Adding the current time to the id gives each failed read an id distinct from
                // earlier ones.
                val newReport = HealthReport("AutoProxy-SynchronizationTask-GetSlaveReportError-" + getCurrentTime(),
                        message= Res.format(Res.SynchronizationTaskException_2, exception),
                        level=HealthReportLevel.Error,
                        tags = hashSetOf(tag))
                logger.selfInfo("Commit a health report from ${slaveServer.serverIP} To ${masterServer.serverIP}: $newReport")
                dealException({masterServer.commitHealthReport(newReport)})
            }
            else
            {
                //3、若获取到R，对master服务器调用solveAccessStrategy，tag标记为FromOtherServer
                dealException( {masterServer.solveAccessStrategy(tag)})
                //4、获取R中的每条记录，都在其id前增加"FromOtherServer-"加以区分，并在master服务器上执行commitHealthReport
                if(slaveReports.isNotEmpty())
                {
                    slaveReports.forEach {
                        // Prefixing the id and message marks the copy as relayed, so id x becomes
                        // FromOtherServer-x, and the original date is kept.
                        val newReport = HealthReport("FromOtherServer-" + it.id,
                                it.cube,
                                "FromOtherServer-" + it.message,
                                it.level,
                                tags = hashSetOf(tag),
                                date = it.date)
                        logger.selfInfo("Commit a health report from ${slaveServer.serverIP} To ${masterServer.serverIP}: $newReport")
                        dealException({masterServer.commitHealthReport(newReport)})
                    }
                }
            }
        }
        logger.selfInfo("End SynchronizationTask.")
    }
}
