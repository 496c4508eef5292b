// Stand-in for the OLAP server library's commands: the JSON of a transaction-log or server-log line,
// told apart by its "type".
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(MetadataCommandInfo::class, name = "metadata.v1"),
    JsonSubTypes.Type(SaveCommandInfo::class, name = "save.v1"),
    JsonSubTypes.Type(ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(RecoveryCommandInfo::class, name = "recovery.v1"),
    JsonSubTypes.Type(SelectCommandInfo::class, name = "select.v1"),
)
abstract class CommandInfo

class DimensionInfo {
    var name: String = ""
    var members: MutableList<String> = mutableListOf()
}

/** The dimensions, members and measures to merge into the cube's metadata. */
class MetadataCommandInfo : CommandInfo() {
    var dimensions: MutableList<DimensionInfo> = mutableListOf()
    var measures: MutableList<String> = mutableListOf()
}

/** Its rows follow it in the log, one JSON array a line. */
class SaveCommandInfo : CommandInfo()

class ComputingCommandInfo : CommandInfo() {
    var script: String = ""
}

class BackupCommandInfo : CommandInfo() {
    var target: Map<String, Any?>? = null
}

class RecoveryCommandInfo : CommandInfo() {
    var cubeName: String = ""
    var source: Map<String, Any?>? = null
}

/** Reads the stored rows of the named dimensions and measures. */
class SelectCommandInfo : CommandInfo() {
    var dimensions: MutableList<String> = mutableListOf()
    var measures: MutableList<String> = mutableListOf()
    var isExcludeDynamicCalcResult: Boolean = false
}
