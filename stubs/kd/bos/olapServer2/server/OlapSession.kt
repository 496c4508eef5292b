// Stand-in for the OLAP server library's session: the cube a command works on, and the locale of
// the messages, which is the JVM's default locale.
package kd.bos.olapServer2.server

import java.util.Locale

class OlapSession(val cubeName: String) {
    companion object {
        fun getCurrentLocale(): Locale = Locale.getDefault()
    }
}
