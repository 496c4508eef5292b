package kd.bos.olap.progressBar

import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProgressRendererTest {
    private fun render(style: ProgressStyle, current: Long, max: Long) =
        ProgressRenderer(style).render(ProgressState("t", max, 0, Duration.ZERO).apply { stepTo(current) })

    @Test
    fun fillsTheBarToTheProgressWithinOneHundredColumns() {
        // Prefix "t  50% [" and suffix "] 2/4 (0:00:00 / 0:00:00) " leave 66 cells: 33 filled, 33 empty.
        assertEquals("t  50% [" + "=".repeat(33) + " ".repeat(33) + "] 2/4 (0:00:00 / 0:00:00) ", render(ProgressStyle.ASCII, 2, 4))
        // At the maximum all 66 cells are filled, and nothing pads the bar.
        assertEquals("t 100% [" + "=".repeat(66) + "] 4/4 (0:00:00 / 0:00:00) ", render(ProgressStyle.ASCII, 4, 4))
        // 1/24 of 64 cells is 2.67: two full cells, then the symbol of five eighths of a cell.
        val partial = render(ProgressStyle.UNICODE_BLOCK, 1, 24)
        // The percent is padded to three columns and the count to the width of the maximum ("
        // 1/24"): 8 + 64 + 28 = 100.
        assertEquals("t   4% |" + "\u2588".repeat(2) + "▋" + " ".repeat(61) + "|  1/24 (0:00:00 / 0:00:00) ", partial)
        // Colour codes take no columns.
        assertEquals(100, render(ProgressStyle.COLORFUL_UNICODE_BLOCK, 1, 16).replace(Regex("\u001B\\[\\d+m"), "").length)
    }
}
