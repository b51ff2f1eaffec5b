/*
 * Orders fixtures by ascending kickoffUtcMillis, so earlier kickoffs sort first and equal kickoffs
 * compare as 0.
 */
package uk.co.belvalin.desktop.data.sports

import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture

class CachedFixtureKickoffComparator : Comparator<SportsFixture> {
    override fun compare(a: SportsFixture, b: SportsFixture): Int =
        compareValues(a.kickoffUtcMillis, b.kickoffUtcMillis)
}
