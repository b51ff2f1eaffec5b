/*
 * Checks currentProgramme against a guide of epoch seconds. A programme covers its start but not
 * its end, so at 2_000 Film replaces News. Film and its rerun share times, and the one listed
 * first is chosen. Before the first start, at the last end, or in an empty guide the result is
 * null.
 */
package uk.co.belvalin.desktop.ui.screens

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme

class MultiViewScreenTest {
    private val news = XtreamEpgProgramme("News", "", 1_000, 2_000)
    private val film = XtreamEpgProgramme("Film", "", 2_000, 5_000)
    private val rerun = XtreamEpgProgramme("Film again", "", 2_000, 5_000)

    @Test
    fun `the current programme is the first airing now, its end belonging to the next`() {
        val guide = listOf(news, film, rerun)
        assertEquals(news, currentProgramme(guide, 1_000))
        assertEquals(news, currentProgramme(guide, 1_999))
        assertEquals(film, currentProgramme(guide, 2_000))
        assertNull(currentProgramme(guide, 999))
        assertNull(currentProgramme(guide, 5_000))
        assertNull(currentProgramme(emptyList(), 1_500))
    }
}
