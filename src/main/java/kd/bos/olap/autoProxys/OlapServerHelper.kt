package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import kd.bos.olap.repairTools.JsonHelper
import kd.bos.olapServer2.dataSources.SelectCommandInfo

/**
 * HTTP client of one OLAP server at `http://<serverIP>` ("host:port"). Every request carries
 * `Authorization: Basic base64(username:password)`, where the password is already the sha512 hash.
 * A non-2xx answer throws with its status and body; an unreachable server throws ConnectException.
 */
class OlapServerHelper(val serverIP: String, user: Pair<String, String>) {
    /**
     * Built once, so the credentials cannot change after construction. For ("u", "p") the header
     * is "Basic dTpw", the base64 of "u:p".
     */
    private val authorization =
        "Basic " + Base64.getEncoder().encodeToString("${user.first}:${user.second}".toByteArray(Charsets.UTF_8))

    /** The server's answer to our credentials; it starts with "Basic " when they are accepted. */
    val proxyToken: String
        get() = text("GET", "/proxyToken")

    /** The cube names, in the server's order. */
    val cubes: List<String>
        get() = read(text("GET", "/cubes"), Array<String>::class.java).toList()

    /** "Master", "Slave" or "Backup". */
    fun getReplicationStatus(): String = text("GET", "/replicationStatus").trim()

    /**
     * The name goes into the path; the URI constructor in open quotes characters that a path
     * cannot hold.
     */
    fun getCubeStructure(name: String): JCube = read(text("GET", "/cubes/$name"), JCube::class.java)

    /**
     * Runs the select and hands its answer to [action] line by line: the dimension names, the
     * measure names, then the rows. The connection is closed when [action] returns.
     */
    fun query(cube: String, info: SelectCommandInfo, action: (QueryReader) -> Unit) {
        // open has already checked the status, so the stream read below holds the answer and not
        // an error body.
        val connection = open("POST", "/cubes/$cube/query", null, JsonHelper.mapper.writeValueAsString(info))
        // The reader is closed as soon as action returns, so the QueryReader must not be kept or
        // read after that.
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { action(QueryReader(it)) }
    }

    fun commitHealthReport(report: HealthReport) {
        // The answer body is read and dropped; a non-2xx status still throws from open.
        text("POST", "/healthReports", null, JsonHelper.mapper.writeValueAsString(report))
    }

    /** The server's own reports, those that do not carry [tag]. */
    fun getHealthReport(tag: String): Array<PlainHealthReport> =
        read(text("GET", "/healthReports", "tag=$tag"), Array<PlainHealthReport>::class.java)

    /** Drops the server's reports that carry [tag]. */
    fun solveAccessStrategy(tag: String) {
        // With no body, doOutput stays unset and the POST carries only the query.
        text("POST", "/accessStrategy/solve", "tag=$tag")
    }

    // The server may send more fields than these classes hold (a report's tags, for one).
    private fun <T> read(json: String, type: Class<T>): T =
        JsonHelper.mapper.readerFor(type).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json)

    /**
     * Reads the whole body as UTF-8 and closes the stream, even when the caller ignores the text.
     */
    private fun text(method: String, path: String, query: String? = null, body: String? = null): String =
        open(method, path, query, body).inputStream.use { String(it.readBytes(), Charsets.UTF_8) }

    private fun open(method: String, path: String, query: String?, body: String?): HttpURLConnection {
        // serverIP is the authority ("host:port"). This URI constructor quotes illegal characters,
        // so a query of "tag=a b" is sent as "tag=a%20b".
        val url = URI("http", serverIP, path, query, null).toURL()
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", authorization)
        // Headers must be set and the body written before responseCode is read, because reading it
        // sends the request.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // Sends the request if it has not gone yet. A server that cannot be reached throws
        // ConnectException here.
        val status = connection.responseCode
        if (status !in 200..299) {
            // errorStream is null when the answer has no body, and the message then ends with an
            // empty answer.
            val answer = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            throw RuntimeException("$method $url answered $status: $answer")
        }
        return connection
    }

    /** One line of a query answer at a time: [next] moves to the following line, [values] holds it. */
    class QueryReader(private val reader: BufferedReader) {
        /**
         * Stays empty until next() first returns true.
         */
        var values: String = ""
            private set

        fun next(): Boolean {
            // At end of stream, values keeps the last line read.
            val line = reader.readLine() ?: return false
            values = line
            return true
        }
    }

    class JCube @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("measures") val measures: List<JMeasure>,
        @JsonProperty("dimensions") val dimensions: List<JDimension>
    ) {
        /**
         * For example "cube c, measures [M], dimensions [D]", because both element types print
         * only their name.
         */
        override fun toString(): String = "cube $name, measures $measures, dimensions $dimensions"
    }

    /**
     * toString is overridden so that a list of measures prints as [M1, M2] and not with the class
     * name.
     */
    data class JMeasure @JsonCreator constructor(@JsonProperty("name") val name: String) {
        override fun toString(): String = name
    }

    /** Equal by name, so a comparison that finds the same dimension goes on to its members. */
    class JDimension @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("members") val members: List<String>
    ) {
        override fun equals(other: Any?): Boolean = other is JDimension && other.name == name

        /**
         * Hashes by name only, matching equals, so sets and maps treat dimensions with the same
         * name as one.
         */
        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = name
    }
}
