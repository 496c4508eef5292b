/*
 * Builds exception messages formatted with the locale of a per-locale "toolsException" resource
 * bundle chosen from the current session's locale. Bundles are loaded on first use and cached per
 * requested locale, so each factory method asks for the bundle and then formats with its locale.
 */
package kd.bos.olap.tool

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.NotSupportedException
import kd.bos.olapServer2.server.OlapSession

//定义抽象类表示所有资源类的根类
abstract class ResBase protected constructor() {
    //按Locale缓存已加载的资源对象
    private val _bundles: ConcurrentHashMap<Locale, ResourceBundle> = ConcurrentHashMap()

    /**
     * The session locale is read again on every call, so different sessions may get different
     * bundles from the same instance.
     */
    fun getCurrentBundle(): ResourceBundle {
        //获取当前会话的Locale信息
        val locale = OlapSession.getCurrentLocale()
        return getResourceBundle(locale)
    }

    //根据Locale获取资源文件，找不到时回退到中文资源
    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // The cache key is the requested locale, so a fallback bundle is stored under it and the
        // lookup is not retried later.
        return _bundles.getOrPut(locale) {
            try {
                ResourceBundle.getBundle("toolsException", locale);
            } catch (ex: MissingResourceException) {
                // If this fallback is also missing, its MissingResourceException leaves the
                // method, because a sibling catch does not handle it.
                ResourceBundle.getBundle("toolsException", Locale.CHINESE);

            } catch (ex: Exception) {
                // Only the text of the original exception is kept, and nothing is cached for this
                // locale.
                throw Exception("Get ResourceBundle error: $ex");
            }
        }
    }

    fun format(format: String, vararg args: Any?): String {
        // Uses the bundle's locale, which after a fallback is Chinese rather than the session's.
        return String.format(getCurrentBundle().locale, format, *args)
    }

    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        // The key is used directly as the format string and is never looked up in the bundle; only
        // the bundle's locale affects formatting. Without arguments it is taken as it is, so an
        // already formatted message, such as a path with a percent sign, is not formatted again.
        return RuntimeException(if (args.isEmpty()) key else format(key, *args));
    }

    /**
     * Same rule as above, with the cause attached.
     */
    fun getRuntimeException(key: String, cause: Throwable, vararg args: Any?): RuntimeException {
        return RuntimeException(if (args.isEmpty()) key else format(key, *args), cause);
    }

    /**
     * This and the following factories always pass the key to String.format, even without
     * arguments, so a percent sign in the key is read as a format specifier.
     */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any?): IndexOutOfBoundsException {
        return IndexOutOfBoundsException(String.format(getCurrentBundle().locale, key, *args));
    }

    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException {
        return IllegalArgumentException(String.format(getCurrentBundle().locale, key, *args));
    }

    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException {
        return NotSupportedException(String.format(getCurrentBundle().locale, key, *args));
    }

    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException {
        return NullPointerException(String.format(getCurrentBundle().locale, key, *args));
    }

    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any?): ArrayIndexOutOfBoundsException {
        return ArrayIndexOutOfBoundsException(String.format(getCurrentBundle().locale, key, *args));
    }
}
