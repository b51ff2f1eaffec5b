/*
 * Wraps the curated league list in a successful LeagueSnapshot stamped with the current wall-clock
 * time. It does no I/O or caching, so a forced refresh still returns the same league list with a
 * new timestamp.
 */
package uk.co.belvalin.desktop.data.sports

import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.LeagueSnapshot
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.curatedLeagues

private class EuropeanLeaguesLoad(private val forceRefresh: Boolean) {

    // forceRefresh has no effect: the league list is curated
    suspend operator fun invoke(scope: CoroutineScope): Result<LeagueSnapshot> = curatedLeagues.let { leagues ->
        Result.success(
            LeagueSnapshot(
                leagues = leagues,
                loadedAtMillis = System.currentTimeMillis(),
            )
        )
    }


}
