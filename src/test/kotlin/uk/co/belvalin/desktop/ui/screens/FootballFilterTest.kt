/*
 * Builds fixtures at a chosen day offset from today, at half past a chosen hour in the system time
 * zone. It checks filteredFixtures and defaultFilter against them. Hours 0 and 23 place kickoffs
 * at 00:30 and 23:30, close to each edge of the local day.
 */
package uk.co.belvalin.desktop.ui.screens

import java.time.LocalDate
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture

/** The day filters of the fixtures list, by the local calendar date of each kickoff. */
class FootballFilterTest {
    /**
     * Read once from the system zone; the fixtures and the filters both count days from this date.
     */
    private val today = LocalDate.now(ZoneId.systemDefault())

    private fun fixture(days: Long, hour: Int) = SportsFixture(
        "f$days-$hour", 47, "Premier League", null, "Home $days", "Away $days", null, null, null, null,
        today.plusDays(days).atTime(hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "", "pre",
    )

    @Test
    fun `fixtures fall under Today, Tomorrow and Upcoming by local date, and the first non-empty day is chosen`() {
        val yesterday = fixture(-1, 23)
        val earlyToday = fixture(0, 0)
        val lateToday = fixture(0, 23)
        val tomorrow = fixture(1, 0)
        val later = fixture(5, 12)
        val all = listOf(yesterday, earlyToday, lateToday, tomorrow, later)

        // Yesterday's 23:30 kickoff falls in no filter. Upcoming covers today onward and keeps the
        // input order.
        assertEquals(listOf(earlyToday, lateToday), filteredFixtures(all, FootballFilter.TODAY))
        assertEquals(listOf(tomorrow), filteredFixtures(all, FootballFilter.TOMORROW))
        assertEquals(listOf(earlyToday, lateToday, tomorrow, later), filteredFixtures(all, FootballFilter.UPCOMING))

        // defaultFilter picks Today if any fixture is today, else Tomorrow, else Upcoming.
        // Past-only or empty input still gives Upcoming.
        assertEquals(FootballFilter.TODAY, defaultFilter(all))
        assertEquals(FootballFilter.TOMORROW, defaultFilter(listOf(yesterday, tomorrow, later)))
        assertEquals(FootballFilter.UPCOMING, defaultFilter(listOf(yesterday, later)))
        assertEquals(FootballFilter.UPCOMING, defaultFilter(emptyList()))
    }
}
