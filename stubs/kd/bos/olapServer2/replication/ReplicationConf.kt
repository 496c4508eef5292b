// Stand-in for the OLAP server library's replication configuration: reads conf/replication.xml,
// <replication><node redoPath="…" backupPath="…"/></replication>. Relative paths resolve against the
// root path given; a missing attribute counts as "" (the root path itself). The flag is not used.
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ReplicationConf private constructor(private val node: Node) {
    class Node(val redoPath: String, val backupPath: String)

    fun get_node(): Node = node

    companion object {
        fun read(file: File, flag: Boolean, rootPath: String): ReplicationConf {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
            val node = document.documentElement.getElementsByTagName("node").item(0) as Element
            fun resolve(name: String) = File(rootPath).resolve(node.getAttribute(name)).path
            return ReplicationConf(Node(resolve("redoPath"), resolve("backupPath")))
        }
    }
}
