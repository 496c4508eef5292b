// Stand-in for the OLAP server library's replication context: a holder of the node's id and name.
package kd.bos.olapServer2.replication

class ReplicationContext(val id: Int, val name: String)
