/*
 * Loads upcoming and recently started football fixtures for a fixed list of leagues from a remote
 * JSON service, and keeps one copy per league on disk. loadLeagueFixtures first reads the disk
 * copy with readFixtureCache and returns it while it is fresh. Otherwise it fetches through
 * requestFirstSuccessful, turns the body into fixtures with parseLeagueFixtures and saves the
 * result with writeFixtureCache. A failed fetch or parse falls back to the disk copy, flagged
 * stale. The league list is built in rather than fetched, and cache files are replaced through a
 * temporary file.
 */
package uk.co.belvalin.desktop.data.sports

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SportsFixtureRepository {
    // The service and its logo host can be pointed elsewhere, e.g. at a local stand-in, through
    // -Dbelvalin.fixtures.url and -Dbelvalin.fixtures.images.url.
    private val FOTMOB_BASE_URL: String get() = System.getProperty("belvalin.fixtures.url", "https://www.fotmob.com")
    /**
     * Read from the system property on every access, so a property set at runtime changes the logo
     * URLs built after that point.
     */
    private val FOTMOB_IMAGES_BASE_URL: String
        get() = System.getProperty("belvalin.fixtures.images.url", "https://images.fotmob.com/image_resources/logo")
    private val FOTMOB_LOGO_BASE_URL: String get() = "$FOTMOB_IMAGES_BASE_URL/leaguelogo"
    private val FOTMOB_TEAM_LOGO_BASE_URL: String get() = "$FOTMOB_IMAGES_BASE_URL/teamlogo"
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, the age up to which a cached snapshot is served without
     * a request.
     */
    private const val FIXTURE_CACHE_MAX_AGE_MS = 3 * 60 * 60 * 1000L
    /**
     * Fixtures kicking off more than 14 days (1,209,600,000 ms) after parsing time are dropped by
     * parseLeagueFixtures.
     */
    private const val FIXTURE_LOOK_AHEAD_DAYS = 14L

    /**
     * The 25-second call timeout caps the whole call, connect and read included, so one candidate
     * URL can block for at most that long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The fixed set returned by loadEuropeanLeagues, 18 entries. Country code and page URL are
     * null for all of them, and only the three UEFA competitions are flagged international.
     */
    internal val curatedLeagues: List<SportsLeague> = listOf(
        SportsLeague(47, "Premier League", "England", null, null, false),
        SportsLeague(48, "EFL Championship", "England", null, null, false),
        SportsLeague(108, "EFL League One", "England", null, null, false),
        SportsLeague(109, "EFL League Two", "England", null, null, false),
        SportsLeague(64, "Scottish Premiership", "Scotland", null, null, false),
        SportsLeague(42, "UEFA Champions League", "UEFA", null, null, true),
        SportsLeague(73, "UEFA Europa League", "UEFA", null, null, true),
        SportsLeague(10216, "UEFA Conference League", "UEFA", null, null, true),
        SportsLeague(87, "La Liga", "Spain", null, null, false),
        SportsLeague(54, "Bundesliga", "Germany", null, null, false),
        SportsLeague(55, "Serie A", "Italy", null, null, false),
        SportsLeague(53, "Ligue 1", "France", null, null, false),
        SportsLeague(57, "Eredivisie", "Netherlands", null, null, false),
        SportsLeague(40, "Belgian Pro League", "Belgium", null, null, false),
        SportsLeague(61, "Liga Portugal", "Portugal", null, null, false),
        SportsLeague(130, "MLS", "United States", null, null, false),
        SportsLeague(71, "Turkish Super Lig", "Türkiye", null, null, false),
        SportsLeague(536, "Saudi Pro League", "Saudi Arabia", null, null, false)
    )

    /**
     * Makes no network or disk access: it wraps the built-in list with the current time, and the
     * snapshot is never marked stale.
     */
    suspend fun loadEuropeanLeagues(
        @Suppress("UNUSED_PARAMETER") forceRefresh: Boolean = false
    ): Result<LeagueSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            LeagueSnapshot(
                leagues = curatedLeagues,
                loadedAtMillis = System.currentTimeMillis(),
                usingStaleCache = false
            )
        }
    }

    suspend fun loadLeagueFixtures(
        league: SportsLeague,
        forceRefresh: Boolean = false
    ): Result<FixtureSnapshot> = withContext(Dispatchers.IO) {
        // Read before the request, so that a failed fetch can fall back to it, marked stale.
        val cachedSnapshot = readFixtureCache(league)
        // Any exception thrown in this block, including a malformed body in parseLeagueFixtures,
        // becomes a failure that recoverCatching below turns into the stale cache. That also
        // applies when forceRefresh skipped a still-fresh cache.
        runCatching {
            val now = System.currentTimeMillis()

            if (!forceRefresh) {
                cachedSnapshot?.let { cached ->
                    if (now - cached.loadedAtMillis <= FIXTURE_CACHE_MAX_AGE_MS) {
                        // A cache hit is served only while it is at most 3 hours old. An older
                        // cache is refetched, and if the fetch then fails, it is returned marked
                        // stale; with no cache at all, the error is returned.
                        return@runCatching cached
                    }
                }
            }

            // The fixtures endpoint is tried first and the leagues endpoint second, both with the
            // league id as the "id" query parameter; the first non-blank successful body wins.
            val body = requestFirstSuccessful(
                listOf(
                    "/api/data/fixtures" to mapOf("id" to league.id.toString()),
                    "/api/leagues" to mapOf("id" to league.id.toString())
                )
            )
            val fixtures = parseLeagueFixtures(body, league)
            // loadedAtMillis is the time taken before the request, so the cache age is measured
            // from the start of the fetch. writeFixtureCache swallows its own errors, so a failed
            // save never fails the load.
            FixtureSnapshot(
                league = league,
                fixtures = fixtures,
                loadedAtMillis = now,
                usingStaleCache = false
            )
                .also { snapshot ->
                    writeFixtureCache(snapshot)
                }
        }.recoverCatching { t -> cachedSnapshot?.copy(usingStaleCache = true) ?: throw t }
    }

    /**
     * Tries each candidate path in order and stops at the first HTTP success with a non-blank
     * body. If all candidates fail, the error from the last one is thrown, and an empty list
     * throws the generic "unavailable" error.
     */
    internal fun requestFirstSuccessful(candidates: List<Pair<String, Map<String, String>>>): String {
        var lastError: Throwable? = null
        for ((path, params) in candidates) {
            val attempt = runCatching {
                // A malformed base URL from the system property makes toHttpUrl throw, which
                // counts as a failed attempt for that candidate.
                val urlBuilder = "$FOTMOB_BASE_URL$path".toHttpUrl().newBuilder()
                params.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }

                val request = Request.Builder()
                    .url(urlBuilder.build())
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
                    )
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Referer", "https://www.fotmob.com/")
                    .get()
                    .build()

                // use closes the response on both the success path and the throwing path, so
                // connections are released before the next candidate.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Football service returned HTTP ${response.code}.")
                    }
                    val body = response.body.string()
                    if (body.isBlank()) throw IllegalStateException("Football service returned an empty response.")
                    body
                }
            }

            // onSuccess is inline, so return exits requestFirstSuccessful itself with the body and
            // skips the remaining candidates.
            attempt.onSuccess { return it }.onFailure { error -> lastError = error }
        }
        throw lastError ?: IllegalStateException("Football service is unavailable.")
    }

    /**
     * A body that is not a JSON object makes the JSONObject constructor throw, which propagates to
     * the caller. A missing or unusable field only skips that match or falls back to the league's
     * own values.
     */
    internal fun parseLeagueFixtures(rawBody: String, league: SportsLeague): List<SportsFixture> {
        val root = JSONObject(rawBody)
        val detailsObject = root.optJSONObject("details")
        // optString yields an empty string for a missing key, so an absent or blank name falls
        // back to the league's name.
        val competitionName = detailsObject?.optString("name")?.trim().orEmpty().ifBlank {
            league.name
        }
        // A missing id yields league.id, and a zero or negative id also falls back to league.id.
        val leagueId = detailsObject?.optInt("id", league.id)?.takeIf { it > 0 } ?: league.id

        // Three response shapes are tried in this order. If none matches, the empty array makes
        // the result an empty list.
        val matches = root.optJSONObject("fixtures")?.optJSONArray("allMatches")
            ?: root.optJSONObject("fixtures")?.optJSONArray("matches")
            ?: root.optJSONArray("matches")
            ?: JSONArray()

        val now = System.currentTimeMillis()
        val cutoff = now + (FIXTURE_LOOK_AHEAD_DAYS * 24 * 60 * 60 * 1000L)
        val result = mutableListOf<SportsFixture>()

        for (i in 0 until matches.length()) {
            val match = matches.optJSONObject(i) ?: continue
            val id = match.optLong("id", 0L)
            if (id <= 0L) continue

            val status = match.optJSONObject("status") ?: JSONObject()
            val finished = status.optBoolean("finished", false)
            val cancelled = status.optBoolean("cancelled", false)
            // Finished or cancelled matches are skipped, so only pending or in-progress ones
            // remain.
            if (finished || cancelled) continue

            val kickoff = parseFotMobDate(status.optString("utcTime")) ?: continue
            // With a 4-hour window, at 15:00 a match that kicked off at 11:00 is kept and one that
            // kicked off at 10:59 is dropped, which leaves room for matches still in play.
            if (kickoff < now - (4 * 60 * 60 * 1000L)) continue // keep near live/upcoming only
            if (kickoff > cutoff) continue

            val home = match.optJSONObject("home") ?: continue
            val away = match.optJSONObject("away") ?: continue
            // The long name is preferred; a match whose team has neither name is skipped at the
            // check below.
            val homeName = home.optString("longName").ifBlank { home.optString("name") }.trim()
            val awayName = away.optString("longName").ifBlank { away.optString("name") }.trim()
            if (homeName.isBlank() || awayName.isBlank()) continue

            val started = status.optBoolean("started", false)
            // The longer status text is preferred over the short one; no reason object gives an
            // empty status text.
            val reason = status.optJSONObject("reason")
                ?.let { reason ->
                    reason.optString("long").ifBlank {
                        reason.optString("short")
                    }.trim()
                }
                .orEmpty()

            // Falls back to the full name when there is no short name, and is null only when both
            // are blank.
            val homeAbbr = home.optString("shortName").ifBlank { home.optString("name") }.trim().takeIf { it.isNotBlank() }
            val awayAbbr = away.optString("shortName").ifBlank { away.optString("name") }.trim().takeIf { it.isNotBlank() }
            // A missing team id reads as 0, and then no team logo URL is built.
            val homeTeamId = home.optInt("id", 0)
            val awayTeamId = away.optInt("id", 0)

            result.add(
                SportsFixture(
                    id = "fotmob:$leagueId:$id",
                    competitionId = leagueId,
                    competition = competitionName,
                    competitionLogoUrl = "$FOTMOB_LOGO_BASE_URL/$leagueId.png",
                    homeTeam = homeName,
                    awayTeam = awayName,
                    homeAbbreviation = homeAbbr,
                    awayAbbreviation = awayAbbr,
                    homeTeamLogoUrl = if (homeTeamId > 0) "$FOTMOB_TEAM_LOGO_BASE_URL/$homeTeamId.png" else null,
                    awayTeamLogoUrl = if (awayTeamId > 0) "$FOTMOB_TEAM_LOGO_BASE_URL/$awayTeamId.png" else null,
                    kickoffUtcMillis = kickoff,
                    statusText = reason,
                    statusState = if (started) "in" else "pre"
                )
            )
        }

        // distinctBy keeps the first occurrence of each id. Ties on kickoff are ordered by home
        // team name.
        return result.distinctBy { it.id }
            .sortedWith(compareBy<SportsFixture> { it.kickoffUtcMillis }.thenBy { it.homeTeam })
    }

    /**
     * Returns UTC epoch millis, or null when the text is blank or no pattern parses it.
     */
    private fun parseFotMobDate(raw: String): Long? {
        if (raw.isBlank()) return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )
        // The first two patterns treat Z as literal text, so the UTC zone set below gives the
        // meaning. The third reads a numeric offset such as +01:00 and converts it. A new
        // formatter per attempt means no instance is shared between calls.
        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Returns null when the file is missing, unreadable, not valid JSON or lacks a positive
     * loadedAt. Otherwise it returns the saved snapshot with usingStaleCache false.
     */
    internal fun readFixtureCache(league: SportsLeague): FixtureSnapshot? {
        val file = fixtureCacheFile(league.id)
        if (!Files.isRegularFile(file)) return null
        return runCatching {
            val root = JSONObject(Files.readString(file, StandardCharsets.UTF_8))
            val loadedAt = root.optLong("loadedAt", 0L)
            // runCatching is inline, so this return leaves readFixtureCache directly with null.
            if (loadedAt <= 0L) return null
            val array = root.optJSONArray("fixtures") ?: JSONArray()
            val fixtures = mutableListOf<SportsFixture>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id").trim()
                val home = item.optString("homeTeam").trim()
                val away = item.optString("awayTeam").trim()
                val kickoff = item.optLong("kickoffUtcMillis", 0L)
                // Entries without an id, both team names or a positive kickoff are dropped rather
                // than failing the whole read.
                if (id.isBlank() || home.isBlank() || away.isBlank() || kickoff <= 0L) continue
                // Empty strings written by writeFixtureCache for absent optional fields are read
                // back as null here. A missing competition or logo falls back to the league's
                // values.
                fixtures.add(
                    SportsFixture(
                        id = id,
                        competitionId = item.optInt("competitionId", league.id),
                        competition = item.optString("competition").ifBlank { league.name },
                        competitionLogoUrl = item.optString("competitionLogoUrl").ifBlank { league.logoUrl },
                        homeTeam = home,
                        awayTeam = away,
                        homeAbbreviation = item.optString("homeAbbreviation").takeIf { it.isNotBlank() },
                        awayAbbreviation = item.optString("awayAbbreviation").takeIf { it.isNotBlank() },
                        homeTeamLogoUrl = item.optString("homeTeamLogoUrl").takeIf { it.isNotBlank() },
                        awayTeamLogoUrl = item.optString("awayTeamLogoUrl").takeIf { it.isNotBlank() },
                        kickoffUtcMillis = kickoff,
                        statusText = item.optString("statusText"),
                        statusState = item.optString("statusState")
                    )
                )
            }
            // Sorted by kickoff only, without the home-team tie-break parseLeagueFixtures applies.
            FixtureSnapshot(league, fixtures.sortedBy { it.kickoffUtcMillis }, loadedAt)
        }.getOrNull()
    }

    /**
     * Any failure here (directory creation, serialisation, write or move) is swallowed, so callers
     * never see an error from saving.
     */
    internal fun writeFixtureCache(snapshot: FixtureSnapshot) {
        runCatching {
            val file = fixtureCacheFile(snapshot.league.id)
            Files.createDirectories(file.parent)
            val array = JSONArray()
            // Null optional fields are written as empty strings, which readFixtureCache turns back
            // into null.
            snapshot.fixtures.forEach { fixture ->
                array.put(JSONObject()
                    .put("id", fixture.id)
                    .put("competitionId", fixture.competitionId)
                    .put("competition", fixture.competition)
                    .put("competitionLogoUrl", fixture.competitionLogoUrl.orEmpty())
                    .put("homeTeam", fixture.homeTeam)
                    .put("awayTeam", fixture.awayTeam)
                    .put("homeAbbreviation", fixture.homeAbbreviation.orEmpty())
                    .put("awayAbbreviation", fixture.awayAbbreviation.orEmpty())
                    .put("homeTeamLogoUrl", fixture.homeTeamLogoUrl.orEmpty())
                    .put("awayTeamLogoUrl", fixture.awayTeamLogoUrl.orEmpty())
                    .put("kickoffUtcMillis", fixture.kickoffUtcMillis)
                    .put("statusText", fixture.statusText)
                    .put("statusState", fixture.statusState))
            }
            val root = JSONObject()
                .put("loadedAt", snapshot.loadedAtMillis)
                .put("leagueId", snapshot.league.id)
                .put("fixtures", array)
            // Writing to a sibling .tmp file first means a reader only ever sees the previous file
            // or the complete new one, as long as the move is atomic.
            val temp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temp, root.toString(), StandardCharsets.UTF_8)
            // If the atomic move throws, for example because the file system does not support it,
            // a plain replacing move is used instead.
            runCatching { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                .getOrElse { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /**
     * One file per league; league 47 maps to league_47_fixtures_v2.json under the cache root.
     */
    private fun fixtureCacheFile(leagueId: Int): Path =
        cacheRoot().resolve("league_${leagueId}_fixtures_v2.json")

    /**
     * Uses LOCALAPPDATA when it is set and non-blank, otherwise a hidden folder in the user's home
     * directory.
     */
    private fun cacheRoot(): Path {
        val appData = System.getenv("LOCALAPPDATA")
        return if (!appData.isNullOrBlank()) {
            Paths.get(appData, "BelvaLin", "cache", "football")
        } else {
            Paths.get(System.getProperty("user.home"), ".belvalin-desktop", "cache", "football")
        }
    }

    data class SportsLeague(
        val id: Int,
        val name: String,
        val country: String,
        val countryCode: String?,
        val pageUrl: String?,
        val international: Boolean
    ) {
        /**
         * Built from the images base URL on each access; readFixtureCache uses it when a cached
         * entry has no competition logo.
         */
        val logoUrl: String get() = "$FOTMOB_LOGO_BASE_URL/$id.png"
    }

    /**
     * statusState is "in" for a started match and "pre" otherwise when parsed from the service.
     * Entries from the cache carry whatever string was saved.
     */
    data class SportsFixture(
        val id: String,
        val competitionId: Int,
        val competition: String,
        val competitionLogoUrl: String?,
        val homeTeam: String,
        val awayTeam: String,
        val homeAbbreviation: String?,
        val awayAbbreviation: String?,
        val homeTeamLogoUrl: String?,
        val awayTeamLogoUrl: String?,
        val kickoffUtcMillis: Long,
        val statusText: String,
        val statusState: String
    ) {
        /**
         * Joins the two team names with " v ", giving "Home v Away".
         */
        val displayName: String get() = "$homeTeam v $awayTeam"
    }

    data class LeagueSnapshot(
        val leagues: List<SportsLeague>,
        val loadedAtMillis: Long,
        val usingStaleCache: Boolean = false
    )

    /**
     * usingStaleCache is true only for a cached snapshot returned after a failed refresh in
     * loadLeagueFixtures.
     */
    data class FixtureSnapshot(
        val league: SportsLeague,
        val fixtures: List<SportsFixture>,
        val loadedAtMillis: Long,
        val usingStaleCache: Boolean = false
    )
}
