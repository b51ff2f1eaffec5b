/*
 * Wraps another comparator and keeps its ordering.
 */
package uk.co.belvalin.desktop.data.sports

import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture

class HomeTeamTieBreaker(
    private val previous: Comparator<SportsFixture>,
) : Comparator<SportsFixture> {


    override fun compare(
        a: SportsFixture,
        b: SportsFixture,
    ): Int {

        val first = previous.compare(a, b)

        // Only a tie from the wrapped comparator falls through to the homeTeam order, so
        // same-kickoff fixtures still get a stable order.
        if (first != 0) return first

        return compareValues(a.homeTeam, b.homeTeam)
    }
}
