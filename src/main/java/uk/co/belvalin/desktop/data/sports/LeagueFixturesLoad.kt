/*
 * Loads one league's fixtures. It returns a cached snapshot under three hours old unless a refresh
 * is forced. Otherwise it queries the endpoints until one succeeds, then parses, caches and
 * returns a new snapshot. If the request, parsing or cache write throws, it returns the old cached
 * snapshot marked usingStaleCache, and the failure propagates only when there is no cache.
 */
package uk.co.belvalin.desktop.data.sports

import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.FixtureSnapshot
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsLeague
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.parseLeagueFixtures
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.readFixtureCache
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.requestFirstSuccessful
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.writeFixtureCache

private class LeagueFixturesLoad(
    private val league: SportsLeague,
    private val forceRefresh: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<FixtureSnapshot> {
        // read cache
        val cached = readFixtureCache(league)
        val now = System.currentTimeMillis()
        // The window is 3*60*60*1000 = 10,800,000 ms, so a snapshot loaded 2 h ago is fresh and
        // one loaded 3 h ago is not. A missing cache or timestamp counts as stale.
        val fresh = cached?.loadedAtMillis?.let { loaded -> now - loaded < 3L * 60L * 60L * 1000L } == true

        if (!forceRefresh && fresh && cached != null) return Result.success(cached)

        return runCatching {
            val leagueIdString = league.id.toString()
            val queries = buildMap {
                put("id", leagueIdString)
                // ccode3 is sent, trimmed, only for non-international leagues with a non-blank
                // country code.
                league.countryCode?.trim()?.takeIf { it.isNotBlank() && !league.international }?.let { put("ccode3", it) }
            }
            // call endpoints
            val json = requestFirstSuccessful(listOf("/api/data/leagues" to queries,"/api/leagues" to queries))
            val fixtures = parseLeagueFixtures(json, league)
            val snapshot = FixtureSnapshot(
                league = league,
                fixtures = fixtures,
                loadedAtMillis = now,
            )

            writeFixtureCache(snapshot)
            snapshot
        }.recoverCatching { t -> cached?.copy(usingStaleCache = true) ?: throw t }
    }
}
