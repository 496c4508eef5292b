// Stand-in for the maker's security helper: only the hash the auto proxy calls.
package kd.bos.security.utils

import java.security.MessageDigest

object SecurityUtils {
    /** Lowercase hex of SHA-512 over the salt's then the text's UTF-8 bytes. */
    fun sha512Hash(text: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        digest.update(salt.toByteArray(Charsets.UTF_8))
        return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
