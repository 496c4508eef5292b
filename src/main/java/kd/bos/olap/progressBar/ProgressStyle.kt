/*
 * Holds the characters the renderer draws with: bracket strings, full and empty cell characters,
 * and fractionSymbols, which is indexed by the partial fill of the last cell, so its length sets
 * the sub-cell resolution.
 */
package kd.bos.olap.progressBar

class ProgressStyle(
    val refreshPrompt: String,
	val leftBracket: String,
	val delimitingSequence: String,
	val rightBracket: String,
	val block: Char,
	val space: Char,
	val fractionSymbols: String,
	val rightSideFractionSymbol: Char,
) {
	companion object {
		val COLORFUL_UNICODE_BLOCK = ProgressStyle(
			"\r",
			"\u001b[33m│",
			"",
			"│\u001b[0m",
			'█',
			' ' ,
			" ▏▎▍▌▋▊▉",
			' ',
		)
		val COLORFUL_UNICODE_BAR = ProgressStyle(
			"\r",
			"\u001b[33m",
			"\u001b[90m",
			"\u001b[0m",
			'━',
			'━',
			" ╸",
			'╺',
		)
		val UNICODE_BLOCK = ProgressStyle(
			"\r",
			"|",
			"",
			"|",
			'\u2588',
			' ',
			" ▏▎▍▌▋▊▉",
			' ',
		)
		val ASCII = ProgressStyle(
			"\r",
			"[",
			"",
			"]",
			'=',
			' ',
			">",
			' ',
		)
	}
}
