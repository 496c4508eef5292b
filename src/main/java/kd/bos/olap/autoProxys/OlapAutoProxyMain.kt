/*
 * Starts the auto proxy by reading conf/autoProxyConf.xml under the working directory and refusing
 * to run without credentials. It then schedules a synchronization task and, when configured, a
 * comparison task on a shared two-thread scheduler. The tasks reach that scheduler through
 * executorService, so it exists before any execute() call. main returns once scheduling is done,
 * and the pool's non-daemon threads keep the process alive.
 */
package kd.bos.olap.autoProxys

import java.util.concurrent.Executors

import kd.bos.olapServer2.common.Paths

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import org.slf4j.LoggerFactory

object OlapAutoProxyMain {
    private val logger = LoggerFactory.getLogger("autoProxyLog")
    private val autoProxyConfXmlPath = Paths.get(System.getProperty("user.dir"), "conf", "autoProxyConf.xml").toString()
    internal val configManager = ConfigManager(autoProxyConfXmlPath)
    internal val executorService = Executors.newScheduledThreadPool(2)

    @JvmStatic
    fun main(args: Array<String>) {
        logger.info(configManager.toString())
        print("Kingdee MDD Auto Proxy Starting....")
        println(configManager.toString())
        // The credentials are a username and password pair, and a blank one ends the process with
        // status 1 before any task is scheduled.
        if(configManager.user.first!!.isBlank() || configManager.user.second!!.isBlank())
        {
            println("username or password is not set.")
            exitProcess(1)
        }
        println("==============================================================================================")

        val tasks = mutableListOf<ScheduleTask>()
        val user = configManager.user as Pair<String, String>
        tasks += SynchronizationTask(configManager.synchronizationTaskConfig, user, logger)
        if(configManager.executeComparisonTask)
        {
            tasks += ComparisonTask(configManager.comparisonTaskConfig, user, logger)
        }
        tasks.forEach { it.execute() }
    }
}
