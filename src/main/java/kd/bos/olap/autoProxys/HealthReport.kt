/*
 * Describes one health problem that can be read from JSON through the annotated constructor or
 * built in code through the secondary constructor. The secondary constructor leaves tags and data
 * null and stamps the current time. id, cube, message, level and date are handed on to
 * PlainHealthReport.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.tools.getCurrentTime

class HealthReport @JsonCreator constructor(
        @JsonProperty("id") id: String,
        @JsonProperty("cube") cube: String? = null,
        @JsonProperty("message") message: String,
        @JsonProperty("level") level: HealthReportLevel,
        //标签，可能为 null
        @JsonProperty("tags") var tags: Set<String>?,
        //key: 关键指标 value: json
        @JsonProperty("data") var data: Map<String, String>? = null,
        //对应的权限二进制位
        @JsonProperty("forbidPrivilege") var forbidPrivilege: Int = 0,
        @JsonProperty("date") date: String? = null
) : PlainHealthReport(id, cube, message, level, date) {

    /**
     * @param id 问题的编号，可以帮助定位问题
     * @param cube 如果有的话，指定问题出现的 Cube， 可以为 null
     * @param message 问题描述
     * @param level 问题级别
     */
    constructor(id: String, cube: String?, message: String, level: HealthReportLevel, forbidPrivilege: Int)
            : this(id, cube, message, level, null, null,forbidPrivilege, getCurrentTime())

    /**
     * The date is not part of this text.
     */
    override fun toString(): String {
        return "id:$id, cube:$cube, message:$message, level:${level.name}, tags:$tags, data:$data, forbidPrivilege:$forbidPrivilege"
    }
}
