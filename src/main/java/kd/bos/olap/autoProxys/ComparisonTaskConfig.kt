/*
 * Settings for ComparisonTask: two server addresses, schedule fields, the round count and the
 * seconds between rounds.
 */
package kd.bos.olap.autoProxys

data class ComparisonTaskConfig(
    val comparisonServerIP1: String,
    val comparisonServerIP2: String,
    val comparisonHour: Int,
    val comparisonMinute: Int,
    val comparisonSecond: Int,
    val comparisonTaskInterval: Long,
    val comparisonNumber: Int,
    val comparisonInterval: Int
)
