/*
 * Three severity levels for health reports, declared from Error to Information.
 */
package kd.bos.olap.autoProxys

enum class HealthReportLevel {
    Error,
    Warning,
    Information

}
