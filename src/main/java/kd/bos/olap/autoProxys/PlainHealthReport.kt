/*
 * A health report record that Jackson builds from JSON by property name; a missing or null date is
 * filled with the current time when the object is constructed.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.tools.getCurrentTime

open class PlainHealthReport @JsonCreator constructor(
    @JsonProperty("id")
    var id: String,
    @JsonProperty("cube")
    var cube: String?,
    @JsonProperty("message")
    var message: String,
    @JsonProperty("level")
    var level: HealthReportLevel,
    @JsonProperty("date")
    var date: String?) {
    init {
        if(date == null) date = getCurrentTime()
    }
}
