/*
 * Checks that CommandLineParser accepts "-" or "/" before a key, fills in a default for
 * allowRunWithDatabase and splits functionParameters into indexed values, and that it refuses
 * malformed, unknown and repeated arguments with UnsupportedOperationException.
 */
package kd.bos.olap.repairTools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CommandLineParserTest {
    @Test
    fun readsKeysValuesDefaultsAndParameters() {
        // Only the first colon separates key from value. The parameters split on commas, so "b:c"
        // stays whole and ",," yields an empty parameter.
        val parser = CommandLineParser(arrayOf("/function:parseRedo", "-functionParameters:a,b:c,,d"))
        assertEquals("parseRedo", parser.getArg("function"))
        assertEquals("false", parser.getArg("allowRunWithDatabase"))
        assertEquals(listOf("a", "b:c", "", "d"), (0..3).map { parser.getFunctionParameter(it) })
        assertThrows(RuntimeException::class.java) { parser.getFunctionParameter(4) }
        assertEquals("", CommandLineParser(arrayOf()).getFunctionParameter(0))
    }

    @Test
    fun refusesMalformedUnknownAndRepeatedArguments() {
        // Refused in turn: no prefix, no colon, an empty key, an empty value, an unknown key, and
        // the same key twice even under different prefixes.
        for (args in listOf(arrayOf("function:x"), arrayOf("-function"), arrayOf("-:x"), arrayOf("-function:"),
                arrayOf("-other:x"), arrayOf("-function:a", "/function:b"))) {
            assertThrows(UnsupportedOperationException::class.java) { CommandLineParser(args) }
        }
    }
}
