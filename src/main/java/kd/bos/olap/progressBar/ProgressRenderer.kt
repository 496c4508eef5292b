/*
 * Formats a progress state as one line of visible width maxLength: the task name and percentage
 * before the bar, and the ratio, elapsed and estimated remaining time after it, with the bar
 * filling whatever width is left between them.
 */
package kd.bos.olap.progressBar

import java.time.Duration

class ProgressRenderer(private val style: ProgressStyle) {
    private val maxLength = 100
	
	fun render(progress: ProgressState): String {
		val prefix = "${progress.taskName} ${this.getPercentage(progress)} ${style.leftBracket}"
		val prefixLength = getLength(prefix)
		val suffix = "${style.rightBracket} ${this.getRatio(progress)} (${getAlreadyRunTime(progress)} / ${getRemainTime(progress)}) ${progress.extraMessage}"
		val suffixLength = getLength(suffix)
		// Text widths exclude ANSI codes, so coloured brackets don't shrink the bar.
		val middleLength = maxLength - prefixLength - suffixLength
		val sb = StringBuilder(maxLength)
		sb.append(prefix)
		sb.append(style.block.repeat(this.getProgressIntegralPartNum(progress, middleLength)))
		if (progress.currentValue < progress.maxValue){
			val fraction = getProgressFractionalPartNum(progress, middleLength)
			// Index 0 means there is no partial fill; for example, 0.53 of 40 cells gives 21
			// blocks and symbol index floor(0.2*8)=1.
			if (fraction != 0){
				sb.append(style.fractionSymbols[fraction])
				sb.append(style.delimitingSequence)
			}else{
				sb.append(style.delimitingSequence)
				sb.append(style.rightSideFractionSymbol)
			}
			// One cell is taken by the partial or right-side symbol, and the rest is padded.
			sb.append(style.space.repeat(middleLength - this.getProgressIntegralPartNum(progress, middleLength) - 1))
		}
		sb.append(suffix)
		return sb.toString()
	}
	private fun getAlreadyRunTime(progress: ProgressState): String {
		return formatDuration(progress.totalElapsed)
	}
	private fun getRemainTime(progress: ProgressState): String {
		return if(progress.currentValue - progress.startValue == 0L){
			"?"
		} else {
			// Average time per step times steps left: 10s over 5 steps with 45 left gives 0:01:30.
			val res = progress.elapsedAfterStart
				.dividedBy(progress.currentValue - progress.startValue)
				.multipliedBy(progress.maxValue - progress.currentValue)
			formatDuration(res)
		}
    }
	private fun getPercentage(progress: ProgressState): String{
		// Padded to width 4, for example "  7%".
		val res = "${Math.floor(100.0 * progress.currentValue / progress.maxValue).toInt()}%"
		return (' '.repeat(4 - res.length) + res)
	}
	private fun getRatio(progress: ProgressState) : String {
		val m = progress.maxValue.toString()
		val c = progress.currentValue.toString()
		// The current value is left-padded to the width of the maximum, for example "  7/250".
		return (' '.repeat(m.length - c.length) + c) + '/' + m
	}
	// Visible width: characters inside ANSI escape sequences (ESC ... 'm') are not counted
	private fun getLength(s: String): Int {
		var displayWidth = 0
		var canAdd = true
		for (c in s){
			if (c == '\u001B'){
				canAdd = false
			}else if(!canAdd && c == 'm'){
				canAdd = true
			}else if (canAdd){
				displayWidth += 1
			}
		}
		return displayWidth
	}
	private fun getProgressIntegralPartNum(progress: ProgressState, middleLength: Int): Int{
		return (progress.normalizedProgress * middleLength).toInt()
	}

	private fun getProgressFractionalPartNum(progress: ProgressState, middleLength: Int): Int{
		val p = progress.normalizedProgress * middleLength
		val fraction = (p - Math.floor(p)) * style.fractionSymbols.length
		return Math.floor(fraction).toInt()
	}

	private fun Char.repeat(count: Int) : String{
		// Non-positive counts give an empty string, so a suffix wider than the line adds no
		// padding instead of failing.
		return if (count <= 0) "" else CharArray(count) { this }.concatToString()
	}
	
	private fun formatDuration(duration: Duration): String {
		val seconds = duration.seconds
		// Hours are not wrapped, so 3725 seconds gives 1:02:05.
		return "%d:%02d:%02d".format(seconds / 3600, (seconds % 3600) / 60, (seconds % 60))
	}
}
