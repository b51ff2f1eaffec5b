/*
 * Sorts fixtures chronologically by kickoffUtcMillis, earliest first; fixtures that kick off at
 * the same instant tie.
 */
package uk.co.belvalin.desktop.data.sports

import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture

class FixtureKickoffComparator : Comparator<SportsFixture> {
    override fun compare(a: SportsFixture, b: SportsFixture): Int =
        compareValues(a.kickoffUtcMillis, b.kickoffUtcMillis)
}
