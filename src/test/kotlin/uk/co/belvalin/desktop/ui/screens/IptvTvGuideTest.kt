/*
 * Checks how guideProgrammeSpan places a programme, returning an offset and a width in dp from the
 * guide window's start. The expected pairs work out to 4 dp per minute, clipped to 12 hours. For
 * example, 1_800 to 5_400 s gives 120 dp to 240 dp. The last kept programme, 41_400 to 48_600 s,
 * is cut at 43_200 s, so its width is 120 dp. A programme ending at the start or starting at the
 * end gives null.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme

class IptvTvGuideTest {
    private val windowStart = 1_700_000_000L

    private fun span(fromSeconds: Long, toSeconds: Long) =
        guideProgrammeSpan(XtreamEpgProgramme("News", "", windowStart + fromSeconds, windowStart + toSeconds), windowStart)

    @Test
    fun `programmes sit on the timeline by their time from the window's start, clipped to its twelve hours`() {
        assertEquals(120.dp to 240.dp, span(1_800, 5_400))
        assertEquals(0.dp to 120.dp, span(-1_800, 1_800))
        assertEquals(2_760.dp to 120.dp, span(41_400, 48_600))
        assertNull(span(-7_200, 0))
        assertNull(span(43_200, 46_800))
    }
}
