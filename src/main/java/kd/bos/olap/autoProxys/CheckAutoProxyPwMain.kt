/*
 * Checks the auto proxy account before it is stored. The username and password come from
 * autoProxyConf.xml under the working directory, or are typed in and then hashed. Both
 * synchronization servers are asked for a proxy token with the same credentials. The check passes
 * only when the two tokens match and start with "Basic ". A failed check clears the stored
 * credentials and throws, while a connection failure is rethrown untouched. Only typed credentials
 * are written back to the file.
 */
package kd.bos.olap.autoProxys

import java.net.ConnectException

import kd.bos.olap.tool.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.security.utils.SecurityUtils

import kotlin.system.exitProcess

object CheckAutoProxyPwMain {

    private val autoProxyConfXmlPath = Paths.get(System.getProperty("user.dir"), "conf", "autoProxyConf.xml").toString()

    private val configManager = ConfigManager(autoProxyConfXmlPath)

    @JvmStatic
    fun main(args: Array<String>) {
        var hasPw = false
        val username: String
        // 先读取xml配置文件中的用户名和密码，没有则读取用户输入（强写）
        var password: String
        // Both stored values must be non-blank. A stored password is used as is, while a typed one
        // is hashed below.
        if (!configManager.user.first.isNullOrBlank() && !configManager.user.second.isNullOrBlank()) {
            // 有密码的情况
            hasPw = true
            username = configManager.user.first!!
            password = configManager.user.second!!
        } else {
            // 无密码的情况
            println("==============================================================================================")
            println(Res.CheckAutoProxyPw_1)
            // 写username
            println(Res.CheckAutoProxyPw_2)
            username = readlnOrNull() ?: ""
            // 写password
            println(Res.CheckAutoProxyPw_3)
            // Reads without echo when a console exists and otherwise falls back to a plain line
            // read. End of input gives an empty string.
            password = System.console()?.readPassword()?.joinToString("") ?: readLine() ?: ""
            if (username.isBlank() || password.isBlank()) {
                println(Res.CheckAutoProxyPw_4)
                exitProcess(1)
            }
            // Hashes "username:password" with the username as the second argument, so the value
            // sent and saved is this hash, not the typed text.
            password = SecurityUtils.sha512Hash("$username:$password", username)
        }
        try {
            val olapHelper1 = OlapServerHelper(
                configManager.synchronizationTaskConfig.synchronizationServer1,
                Pair(username, password)
            )
            val olapHelper2 = OlapServerHelper(
                configManager.synchronizationTaskConfig.synchronizationServer2,
                Pair(username, password)
            )
            val token1 = olapHelper1.proxyToken
            val token2 = olapHelper2.proxyToken
            // The Throwable handler below catches this exception, so a token mismatch also clears
            // the stored credentials.
            if (!(token1 == token2 && token1.startsWith("Basic "))) {
                // 不一致也没有权限 就认为是密码错误：could not authenticate
                throw IllegalArgumentException(Res.CheckAutoProxyPwException_1)
            }
        } catch (ex: ConnectException) {
            // 需要ip_port能通才行
            throw ex
        } catch (ex: Throwable) {
            // account或password错误
            // 清空xml中配置的
            configManager.addOrUpdateValue("username", "")
            configManager.addOrUpdateValue("password", "")
            throw Res.getRuntimeException(Res.CheckAutoProxyPwException_2, ex)
        }
        // try通过的情况，先确认是不是读取的xml
        if (!hasPw) {
            // 是写入的才需要存到xml
            configManager.addOrUpdateValue("username", username)
            configManager.addOrUpdateValue("password", password)
        }
    }
}
