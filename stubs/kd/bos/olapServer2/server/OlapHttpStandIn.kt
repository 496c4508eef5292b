// Stand-in for an OLAP server's HTTP interface, as the auto proxy uses it: a JDK HttpServer on
// 127.0.0.1 at the state file's "port" (0 takes a free one), serving the JSON state file
// {"port","replicationStatus","username","password"(plain),"cubes":[{"name","measures":[{"name"}],
// "dimensions":[{"name","members"}],"rows":[[measures…, members…]]}],"healthReports":[…]}.
// Every request must carry Basic base64(username:sha512Hash("username:password", username)), else 401.
// The state is written back after each change. A committed report replaces a stored one with the
// same id. Numbers in rows keep their text ("1.00" stays "1.00").
package kd.bos.olapServer2.server

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.security.utils.SecurityUtils

object OlapHttpStandIn {
    private val mapper = ObjectMapper()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false)

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(File(args[0]))
        println("OLAP server stand-in listening on 127.0.0.1:${server.address.port}")
    }

    /** Starts serving [stateFile]; the caller stops the returned server. */
    fun start(stateFile: File): HttpServer {
        val state = mapper.readTree(stateFile) as ObjectNode
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", state["port"].asInt()), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange, state, stateFile)
            } catch (ex: Exception) {
                answer(exchange, 500, ex.toString())
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange, state: ObjectNode, stateFile: File) {
        val username = state["username"].asText()
        val hash = SecurityUtils.sha512Hash("$username:${state["password"].asText()}", username)
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$hash".toByteArray(Charsets.UTF_8))
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        if (authorization != expected) {
            return answer(exchange, 401, "Unauthorized")
        }
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        val tag = exchange.requestURI.rawQuery?.split('&')
            ?.firstOrNull { it.startsWith("tag=") }?.let { URLDecoder.decode(it.substring(4), Charsets.UTF_8) }
        val reports = state["healthReports"] as ArrayNode
        val cubes = state["cubes"].toList()
        fun cube(name: String) = cubes.firstOrNull { it["name"].asText() == name }
        fun carriesTag(report: JsonNode) = report["tags"]?.any { it.asText() == tag } == true

        when ("${exchange.requestMethod} ${path.getOrNull(0)} ${path.size}") {
            "GET proxyToken 1" -> answer(exchange, 200, authorization)
            "GET replicationStatus 1" -> answer(exchange, 200, state["replicationStatus"].asText())
            "GET cubes 1" -> answer(exchange, 200, mapper.writeValueAsString(cubes.map { it["name"] }))
            "GET cubes 2" -> {
                val cube = cube(path[1])?.deepCopy<ObjectNode>() ?: return answer(exchange, 404, "No cube ${path[1]}")
                cube.remove("rows")
                answer(exchange, 200, mapper.writeValueAsString(cube))
            }
            "POST cubes 3" -> {
                val cube = cube(path[1])
                if (cube == null || path[2] != "query") return answer(exchange, 404, "No cube ${path[1]}")
                mapper.readValue(exchange.requestBody, CommandInfo::class.java) as SelectCommandInfo
                val lines = listOf(
                    mapper.writeValueAsString(cube["dimensions"].map { it["name"] }),
                    mapper.writeValueAsString(cube["measures"].map { it["name"] })
                ) + cube["rows"].map { mapper.writeValueAsString(it) }
                answer(exchange, 200, lines.joinToString("\n", postfix = "\n"))
            }
            "POST healthReports 1" -> {
                val report = mapper.readTree(exchange.requestBody)
                keep(reports) { it["id"] != report["id"] }
                reports.add(report)
                mapper.writerWithDefaultPrettyPrinter().writeValue(stateFile, state)
                answer(exchange, 200, "")
            }
            "GET healthReports 1" -> answer(exchange, 200, mapper.writeValueAsString(reports.filterNot { carriesTag(it) }))
            "POST accessStrategy 2" -> {
                if (path[1] != "solve") return answer(exchange, 404, "Not found")
                keep(reports) { !carriesTag(it) }
                mapper.writerWithDefaultPrettyPrinter().writeValue(stateFile, state)
                answer(exchange, 200, "")
            }
            else -> answer(exchange, 404, "Not found")
        }
    }

    private fun keep(array: ArrayNode, predicate: (JsonNode) -> Boolean) {
        val kept = array.filter(predicate)
        array.removeAll()
        array.addAll(kept)
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
