/*
 * Holds one task's mutable progress, its start instant and a liveness flag, and derives elapsed
 * times and a 0-to-1 fraction from them; stepping beyond maxValue throws IllegalArgumentException.
 */
package kd.bos.olap.progressBar

import java.time.Duration
import java.time.Instant

class ProgressState(
    val taskName: String,
    val maxValue: Long,
    val startValue: Long,
    private val elapsedBeforeStart: Duration,
): AutoCloseable {
	init {
		require(maxValue > 0)
	}

    var extraMessage = ""
    var currentValue = startValue
	private val startInstant = Instant.now()
    var alive = true

	val elapsedAfterStart: Duration get() = Duration.between(startInstant, Instant.now())
	val totalElapsed: Duration get() = elapsedBeforeStart.plus(elapsedAfterStart)
	val normalizedProgress: Double get() = when {
		maxValue <= 0    -> 0.0
		// Values above maxValue clamp to 1.0; for example, 120 of 100 gives 1.0.
		currentValue > maxValue -> 1.0
		else             -> currentValue.toDouble() / maxValue
	}
	
	
	fun stepBy(n: Long) {
		currentValue += n
		require(currentValue <= maxValue)
	}

	fun stepTo(n: Long) {
		require(n <= maxValue)
		currentValue = n
	}
	
	override fun close() {
		alive = false
	}
}
