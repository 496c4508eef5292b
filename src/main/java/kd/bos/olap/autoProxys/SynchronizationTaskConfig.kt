package kd.bos.olap.autoProxys

/**
 * @param synchronizationServer1 参照服务器
 * @param synchronizationServer2 目标服务器
 * @param synchronizationHour 同步时间
 * @param synchronizationMinute 同步时间分钟
 * @param synchronizationSecond 同步时间秒
 * @param synchronizationTaskInterval 间隔秒（距离上次同步成功后间隔的秒）后再次进行
 */
data class SynchronizationTaskConfig(
    val synchronizationServer1:String,
    val synchronizationServer2:String,
    val synchronizationHour:Int,
    val synchronizationMinute:Int,
    val synchronizationSecond:Int,
    val synchronizationTaskInterval: Long
)
