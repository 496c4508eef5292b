package kd.bos.olap.autoProxys

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.io.File
import kd.bos.olapServer2.server.OlapHttpStandIn
import kd.bos.security.utils.SecurityUtils
import org.slf4j.LoggerFactory

/** Stand-in OLAP servers for the auto proxy tests: account admin, one cube "c" (measure M, dimension D). */
internal object StandIns {
    private val mapper = ObjectMapper()
    val logger = LoggerFactory.getLogger("autoProxyTest")!!

    /** The account as the auto proxy sends it: the password is the sha512 hash. */
    fun user(password: String = "pw") = Pair("admin", SecurityUtils.sha512Hash("admin:$password", "admin"))

    /** Writes `<dir>/<name>.json` and serves it; port 0 takes a free port. */
    fun start(dir: File, name: String, status: String, rows: String = "[[1.0,\"a\"]]", reports: String = "[]",
              port: Int = 0, password: String = "pw"): HttpServer {
        val file = File(dir, "$name.json")
        // The server keeps its state in this file and writes reports back to it, which is where
        // reports() reads them.
        file.writeText("""{"port":$port,"replicationStatus":"$status","username":"admin","password":"$password",
            "cubes":[{"name":"c","measures":[{"name":"M"}],"dimensions":[{"name":"D","members":["a","b"]}],
            "rows":$rows}],"healthReports":$reports}""")
        return OlapHttpStandIn.start(file)
    }

    fun ip(server: HttpServer) = "127.0.0.1:${server.address.port}"

    /** The reports held in the state file of stand-in [name]. */
    fun reports(dir: File, name: String): List<JsonNode> = mapper.readTree(File(dir, "$name.json"))["healthReports"].toList()

    /** Runs the protected executeCore once, as the scheduler does. */
    fun runOnce(task: ScheduleTask) {
        // The method is looked up on ScheduleTask, but invoke dispatches to the subclass override.
        // Failures arrive wrapped in InvocationTargetException.
        ScheduleTask::class.java.getDeclaredMethod("executeCore").apply { isAccessible = true }.invoke(task)
    }
}
