package uk.co.belvalin.desktop.data.sports

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The football service and its logo host on 127.0.0.1, through the two system properties. */
class SportsFixtureRepositoryTest {
    /**
     * The dispatcher adds to this list on server threads while the test reads it, so the list is
     * thread-safe.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Truncated to whole seconds, so 1_700_000_000_123 becomes 1_700_000_000_000. The kickoff
     * expected at now + 3 h can then be compared exactly after a round trip through an ISO string.
     */
    private val now = System.currentTimeMillis() / 1000L * 1000L
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.url.encodedPath + "?" + request.url.encodedQuery
                // The repository's first request, to /api/data/fixtures, gets a 404. The league
                // data therefore comes only from /api/leagues, and each successful load makes two
                // requests.
                return if (request.url.encodedPath == "/api/leagues") MockResponse(200, Headers.headersOf(), leagueBody())
                else MockResponse(404, Headers.headersOf(), "")
            }
        }
        // Port 0 takes any free port, and the base URL is read back from the server.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * The trailing slash is trimmed so that base plus "/logos" and the expected logo URLs join
     * without a double slash.
     */
    private val base = server.url("/").toString().trimEnd('/')

    init {
        System.setProperty("belvalin.fixtures.url", base)
        System.setProperty("belvalin.fixtures.images.url", "$base/logos")
        // The deletion runs before any load, so a cache left by an earlier test or run cannot
        // answer the first request.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".belvalin-desktop", "cache", "football", "league_47_fixtures_v2.json"))
    }

    @AfterEach
    fun close() {
        // The system properties are cleared after each test so later tests do not point at a
        // closed server.
        server.close()
        System.clearProperty("belvalin.fixtures.url")
        System.clearProperty("belvalin.fixtures.images.url")
    }

    /**
     * The home team gets id×10 and a short name of its first three letters in upper case, e.g.
     * Wolves gives 70 and "WOL". The away team has id 0 and no short name.
     */
    private fun match(id: Int, home: String, away: String, utcTime: String, finished: Boolean = false, started: Boolean = false) =
        """{"id":$id,"home":{"id":${id * 10},"name":"$home","shortName":"${home.take(3).uppercase()}"},"away":{"id":0,"name":"$away"},
            "status":{"utcTime":"$utcTime","finished":$finished,"started":$started,"cancelled":false}}"""

    /**
     * The league has five matches. Fulham is finished and Leeds is 20 days away, and both are
     * expected to be dropped. Wolves started an hour ago, with a 123 ms remainder. Arsenal kicks
     * off in 3 h, written with a +01:00 offset. Chelsea kicks off in 48 h.
     */
    private fun leagueBody(): String {
        val hour = 3_600_000L
        return """{"details":{"name":"Premier League","id":47},"fixtures":{"allMatches":[
            ${match(3, "Chelsea", "Everton", Instant.ofEpochMilli(now + 48 * hour).toString())},
            ${match(4, "Fulham", "Brentford", Instant.ofEpochMilli(now + hour).toString(), finished = true)},
            ${match(5, "Arsenal", "Spurs", Instant.ofEpochMilli(now + 3 * hour).atOffset(ZoneOffset.ofHours(1)).format(ISO_OFFSET_DATE_TIME))},
            ${match(6, "Leeds", "Burnley", Instant.ofEpochMilli(now + 20 * 24 * hour).toString())},
            ${match(7, "Wolves", "Luton", Instant.ofEpochMilli(now - hour + 123).toString(), started = true)}]}}"""
    }

    @Test
    fun `fixtures of a league are parsed, sorted by kickoff and served from the cache`() = runBlocking {
        val league = SportsFixtureRepository.loadEuropeanLeagues().getOrThrow().leagues.first { it.id == 47 }
        assertEquals("$base/logos/leaguelogo/47.png", league.logoUrl)

        val snapshot = SportsFixtureRepository.loadLeagueFixtures(league).getOrThrow()
        assertEquals(listOf("/api/data/fixtures?id=47", "/api/leagues?id=47"), requests)
        // The three remaining matches are sorted by kickoff, so the match in progress comes first.
        assertEquals(listOf("Wolves v Luton", "Arsenal v Spurs", "Chelsea v Everton"), snapshot.fixtures.map { it.displayName })
        val wolves = snapshot.fixtures.first()
        // The started match has status "in", the abbreviation is taken from the short name, and
        // the logo URL is built from the home id. The away logo is null for an away id of 0.
        assertEquals(listOf("fotmob:47:7", "in", "WOL", "$base/logos/teamlogo/70.png", null),
            listOf(wolves.id, wolves.statusState, wolves.homeAbbreviation, wolves.homeTeamLogoUrl, wolves.awayTeamLogoUrl))
        // Arsenal's kickoff, given at +01:00, is read back as the same UTC instant, now + 3 h.
        assertEquals(now + 3 * 3_600_000L, snapshot.fixtures[1].kickoffUtcMillis)

        // The second load is answered from the cache: the snapshot is equal and the request count
        // stays at two. forceRefresh bypasses the cache and adds two more requests.
        assertEquals(snapshot, SportsFixtureRepository.loadLeagueFixtures(league).getOrThrow())
        assertEquals(2, requests.size)
        SportsFixtureRepository.loadLeagueFixtures(league, forceRefresh = true).getOrThrow()
        assertEquals(4, requests.size)
    }

    @Test
    fun `a failed fetch falls back to an old cache marked stale, and fails without one`() = runBlocking {
        val league = SportsFixtureRepository.loadEuropeanLeagues().getOrThrow().leagues.first { it.id == 47 }
        // The snapshot is back-dated by four hours and written as the cache. The server is then
        // closed, so the next fetch must fail.
        val old = SportsFixtureRepository.loadLeagueFixtures(league).getOrThrow().copy(loadedAtMillis = now - 4 * 3_600_000L)
        SportsFixtureRepository.writeFixtureCache(old)
        server.close()

        // When the fetch fails, the old cache is returned unchanged except for the usingStaleCache
        // flag.
        assertEquals(old.copy(usingStaleCache = true), SportsFixtureRepository.loadLeagueFixtures(league).getOrThrow())
        // With the cache file gone and no server, nothing is left to fall back on, so the load
        // fails.
        Files.delete(Path.of(System.getProperty("user.home"), ".belvalin-desktop", "cache", "football", "league_47_fixtures_v2.json"))
        assertTrue(SportsFixtureRepository.loadLeagueFixtures(league).isFailure)
    }
}
