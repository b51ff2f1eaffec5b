/*
 * Matches a sports fixture to IPTV channels whose guide programmes name both teams around kickoff,
 * and returns scored matches with scan counts. resolve moves the work to Dispatchers.Default.
 * scanFixture then checks a cache keyed by session and fixture, loads the guide index, and rejects
 * fixtures outside the guide window before scoring every stream's programmes. Team names are
 * normalised to lower-case ASCII words and expanded into alias sets, which are searched as
 * whole-word phrases. Every result, including outside-window ones, goes into a locked,
 * insertion-ordered map capped at 40 entries, with a shorter age limit for results without
 * matches.
 */
package uk.co.belvalin.desktop.data.sports

import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream

object SportsChannelResolver {
    /**
     * OUTSIDE_GUIDE_WINDOW is returned with no matches and zero counts when kickoff is more than 4
     * hours past or more than 24 hours ahead.
     */
    enum class Availability { READY, OUTSIDE_GUIDE_WINDOW }

    /**
     * matches holds at most 16 entries in descending confidence. scannedChannelCount counts every
     * stream in the guide, whether or not it has programmes.
     */
    data class Resolution(
        val fixture: SportsFixtureRepository.SportsFixture,
        val matches: List<ChannelMatch>,
        val scannedChannelCount: Int,
        val channelsWithGuideCount: Int,
        val availability: Availability,
        val loadedAtMillis: Long,
        val scanDurationMillis: Long,
        val fromCache: Boolean = false,
    )

    /**
     * Holds one entry per stream, for that stream's best-scoring programme, and only when its
     * confidence is at least MINIMUM_MATCH_SCORE.
     */
    data class ChannelMatch(
        val stream: XtreamStream,
        val programme: XtreamEpgProgramme,
        val confidence: Int,
    )

    private const val GUIDE_LOOK_AHEAD_MILLIS = 24L * 60L * 60_000L
    private const val RECENT_FIXTURE_GRACE_MILLIS = 4L * 60L * 60_000L
    /**
     * Both windows are in seconds because they are compared with epoch-second programme times: a
     * programme is considered if it ends no earlier than 90 minutes before kickoff and starts no
     * later than 4 hours after.
     */
    private const val PROGRAMME_EARLY_WINDOW_SECONDS = 90L * 60L
    private const val PROGRAMME_LATE_WINDOW_SECONDS = 4L * 60L * 60L
    private const val MATCH_CACHE_MAX_AGE_MILLIS = 30L * 60_000L
    /**
     * readCachedResolution picks this shorter age limit for results with an empty match list,
     * including outside-window results.
     */
    private const val EMPTY_MATCH_CACHE_MAX_AGE_MILLIS = 10L * 60_000L
    private const val MAX_CACHED_FIXTURES = 40
    /**
     * A score of 100 is reached by a title naming both teams, by one team in the title plus a
     * close pair, or by an untitled pair with the +20 time bonus (82 + 20 = 102).
     */
    private const val MINIMUM_MATCH_SCORE = 100
    /**
     * Distances are measured between the start positions of alias hits in the combined title and
     * description text.
     */
    private const val MAX_TEAM_PAIR_DISTANCE_CHARS = 180
    private const val STRONG_TEAM_PAIR_DISTANCE_CHARS = 64

    /**
     * Removed word by word from a normalised name, so "afc bournemouth" also yields "bournemouth".
     */
    private val clubNoiseWords = setOf(
        "fc", "afc", "cf", "sc", "ac", "as", "ssc", "fk", "sk", "sv", "jk", "football", "club",
    )

    /**
     * Keys must equal a normalised full or club-stripped name exactly; "Brighton & Hove Albion"
     * normalises to "brighton and hove albion" and hits its entry. Values are normalised again
     * before use.
     */
    private val knownAliases: Map<String, Set<String>> = mapOf(
        "manchester united" to setOf("man utd", "man united"),
        "manchester city" to setOf("man city"),
        "tottenham hotspur" to setOf("tottenham", "spurs"),
        "wolverhampton wanderers" to setOf("wolverhampton", "wolves"),
        "brighton and hove albion" to setOf("brighton"),
        "afc bournemouth" to setOf("bournemouth"),
        "newcastle united" to setOf("newcastle"),
        "nottingham forest" to setOf("nottingham forest", "nottm forest"),
        "west ham united" to setOf("west ham"),
        "paris saint germain" to setOf("psg", "paris sg"),
        "internazionale" to setOf("inter", "inter milan"),
        "internazionale milano" to setOf("inter", "inter milan"),
        "bayern munich" to setOf("bayern", "bayern munchen"),
        "bayern munchen" to setOf("bayern", "bayern munich"),
        "borussia monchengladbach" to setOf("monchengladbach", "gladbach"),
        "sheffield united" to setOf("sheff utd", "sheffield utd"),
        "sheffield wednesday" to setOf("sheff wed", "sheffield wed"),
        "west bromwich albion" to setOf("west brom", "wba"),
        "queens park rangers" to setOf("qpr"),
        "crystal palace" to setOf("palace"),
        "leicester city" to setOf("leicester"),
        "norwich city" to setOf("norwich"),
        "birmingham city" to setOf("birmingham"),
        "swansea city" to setOf("swansea"),
        "cardiff city" to setOf("cardiff"),
        "hull city" to setOf("hull"),
        "ipswich town" to setOf("ipswich"),
        "luton town" to setOf("luton"),
        "blackburn rovers" to setOf("blackburn"),
        "borussia dortmund" to setOf("dortmund"),
        "rb leipzig" to setOf("leipzig"),
        "atletico madrid" to setOf("atletico", "atl madrid"),
        "athletic club" to setOf("athletic bilbao", "bilbao"),
        "real sociedad" to setOf("sociedad"),
        "olympique marseille" to setOf("marseille"),
        "olympique lyonnais" to setOf("lyon"),
        "sporting cp" to setOf("sporting", "sporting lisbon"),
        "sporting clube de portugal" to setOf("sporting cp", "sporting", "sporting lisbon"),
        "sport lisboa e benfica" to setOf("benfica", "sl benfica"),
        "sl benfica" to setOf("benfica"),
        "fc porto" to setOf("porto"),
        "olympique de marseille" to setOf("marseille"),
        "atletico de madrid" to setOf("atletico madrid", "atletico", "atl madrid"),
        "rcd espanyol" to setOf("espanyol"),
        "psv eindhoven" to setOf("psv"),
        "feyenoord rotterdam" to setOf("feyenoord"),
        "heart of midlothian" to setOf("hearts"),
        "hibernian" to setOf("hibs"),
        "milton keynes dons" to setOf("mk dons"),
        "fc kobenhavn" to setOf("fc copenhagen", "copenhagen", "kobenhavn"),
        "besiktas jk" to setOf("besiktas"),
        "galatasaray sk" to setOf("galatasaray"),
        "fenerbahce sk" to setOf("fenerbahce"),
        "inter miami cf" to setOf("inter miami"),
    )

    private val resolutionCacheLock = Any()
    /**
     * Guarded by resolutionCacheLock; keys are "server|username|fixtureId" from
     * resolutionCacheKey.
     */
    private val resolutionCache = LinkedHashMap<String, CachedResolution>()

    /**
     * Failures come back as Result.failure, while coroutine cancellation is rethrown.
     */
    suspend fun resolve(
        session: XtreamSession,
        fixture: SportsFixtureRepository.SportsFixture,
        forceRefresh: Boolean = false,
    ): Result<Resolution> = withContext(Dispatchers.Default) {
        scanFixture(session, fixture, forceRefresh)
    }

    /**
     * cachedAtMillis is read from the clock at write time, separately from the resolution's
     * loadedAtMillis.
     */
    private data class CachedResolution(
        val resolution: Resolution,
        val cachedAtMillis: Long,
    )

    private suspend fun scanFixture(
        session: XtreamSession,
        fixture: SportsFixtureRepository.SportsFixture,
        forceRefresh: Boolean,
    ): Result<Resolution> {
        /**
         * The tick is closed in the finally block, so cache hits, early returns and failures are
         * all timed.
         */
        val scanTick = TvPerf.tick("sportsResolverScan")
        return try {
            val nowMillis = System.currentTimeMillis()
            val scanStartedNanos = System.nanoTime()
            val cacheKey = resolutionCacheKey(session, fixture)
            // forceRefresh only skips the read; the fresh result still replaces the cached one.
            if (!forceRefresh) {
                readCachedResolution(cacheKey, nowMillis)?.let {
                    TvPerf.counter("sportsResolverCacheHit")
                    TvPerf.counter("sportsResolverMatch", it.matches.size)
                    // Stored entries always hold fromCache = false, so the flag is set only on
                    // this returned copy.
                    return@scanFixture Result.success(it.copy(fromCache = true))
                }
            }
            TvPerf.counter("sportsResolverCacheMiss")
            val guide = SportsEpgIndex.forSession(session, nowMillis)
            // A failed guide load is returned without being cached, so the next call retries.
            if (guide.loadFailed) return@scanFixture Result.failure(IOException("Sports guide unavailable"))

            val kickoffEpochSeconds = fixture.kickoffUtcMillis / 1000L
            // With kickoff at 15:00, a call at 19:01 the same day is past the 4-hour grace, and
            // any call more than 24 hours before kickoff is too early; both give
            // OUTSIDE_GUIDE_WINDOW.
            if (nowMillis > fixture.kickoffUtcMillis + RECENT_FIXTURE_GRACE_MILLIS ||
                kickoffEpochSeconds > (nowMillis + GUIDE_LOOK_AHEAD_MILLIS) / 1000L
            ) {
                TvPerf.counter("sportsResolverOutsideWindow")
                val resolution = Resolution(fixture, emptyList(), 0, 0, Availability.OUTSIDE_GUIDE_WINDOW, nowMillis, elapsedMillis(scanStartedNanos))
                // Outside-window results have no matches, so they expire after the 10-minute empty
                // limit.
                writeCachedResolution(cacheKey, resolution)
                return@scanFixture Result.success(resolution)
            }

            val homeAliases = fixture.homeAliases
            val awayAliases = fixture.awayAliases
            val matches = mutableListOf<ChannelMatch>()

            // Each stream keeps only its single best programme; the strict comparison keeps the
            // earliest programme on a tie.
            guide.streams.forEach { candidate ->
                coroutineContext.ensureActive()
                TvPerf.counter("sportsResolverCandidate")
                val programmes = guide.programmesFor(candidate)
                var best: ChannelMatch? = null
                for (programme in programmes) {
                    // With kickoff at 15:00, a programme ending at 13:29 or starting at 19:01 is
                    // skipped before any text is scored.
                    if (programme.endEpochSeconds < kickoffEpochSeconds - PROGRAMME_EARLY_WINDOW_SECONDS ||
                        programme.startEpochSeconds > kickoffEpochSeconds + PROGRAMME_LATE_WINDOW_SECONDS
                    ) {
                        continue
                    }
                    val confidence = scoreProgramme(
                        programme = programme,
                        kickoffEpochSeconds = kickoffEpochSeconds,
                        homeAliases = homeAliases,
                        awayAliases = awayAliases,
                    ) ?: continue
                    val match = ChannelMatch(candidate, programme, confidence)
                    if (best == null || match.confidence > best.confidence) {
                        best = match
                    }
                }
                if (best != null && best.confidence >= MINIMUM_MATCH_SCORE) matches += best
            }

            val resolution = Resolution(
                fixture = fixture,
                matches = matches.sortedByDescending { it.confidence }.take(16),
                scannedChannelCount = guide.streams.size,
                channelsWithGuideCount = guide.streamsWithGuideCount(),
                availability = Availability.READY,
                loadedAtMillis = nowMillis,
                scanDurationMillis = elapsedMillis(scanStartedNanos),
            )
            TvPerf.counter("sportsResolverMatch", resolution.matches.size)
            writeCachedResolution(cacheKey, resolution)
            Result.success(resolution)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        } finally {
            TvPerf.end("sportsResolverScan", scanTick, "fixtureId=${fixture.id}")
        }
    }

    private val SportsFixtureRepository.SportsFixture.homeAliases: Set<String>
        get() = teamAliases(homeTeam, homeAbbreviation)

    private val SportsFixtureRepository.SportsFixture.awayAliases: Set<String>
        get() = teamAliases(awayTeam, awayAbbreviation)

    /**
     * For "Manchester United" with short name "MUN" this yields manchester united, manchester utd,
     * mun and man utd; duplicates collapse in the linked set.
     */
    private fun teamAliases(name: String, shortName: String?): Set<String> {
        val full = normalise(name)
        val short = normalise(shortName ?: "")
        val stripped = stripClubWords(full)
        val aliases = linkedSetOf<String>()
        // Full and stripped names need at least 4 characters, while short names and known aliases
        // need only 3.
        listOf(full, stripped)
            .filter { it.length >= 4 }
            .forEach {
                aliases += it
                aliases += derivedAliasVariants(it)
            }
        short.takeIf { it.length >= 3 }?.let {
            aliases += it
            aliases += derivedAliasVariants(it)
        }
        // Looks up both the full and the stripped name, so an entry keyed by either form
        // contributes its aliases.
        sequenceOf(full, stripped)
            .flatMap { knownAliases[it].orEmpty().asSequence() }
            .map { normalise(it) }
            .filter { it.length >= 3 }
            .forEach {
                aliases += it
                aliases += derivedAliasVariants(it)
            }
        // Re-normalises every alias and drops those under 3 characters, so only non-empty word
        // phrases are searched.
        return aliases.map { normalise(it) }.filter { it.length >= 3 }.toCollection(linkedSetOf())
    }

    private fun derivedAliasVariants(value: String): Set<String> {
        if (value.isBlank()) return emptySet()
        val variants = linkedSetOf<String>()
        // Each swap is applied to the original value on its own, so a name containing both words
        // gets two single-swap variants, not one with both swapped.
        addReplacement(value, variants, "united", "utd")
        addReplacement(value, variants, "saint", "st")
        return variants
    }

    private fun addReplacement(value: String, variants: MutableSet<String>, from: String, to: String) {
        // Space padding makes this a whole-word test, so "unitedly" does not count as "united".
        if (" $value ".contains(" $from ")) {
            variants += value.split(" ").joinToString(" ") { if (it == from) to else it }
        }
    }

    /**
     * Returns null unless both teams appear and are paired. The score is then a base (100 both in
     * title, 90 one, 82 neither), +10 for a pair within 64 characters, and a time bonus of up to
     * 20.
     */
    private fun scoreProgramme(
        programme: XtreamEpgProgramme,
        kickoffEpochSeconds: Long,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
    ): Int? {
        val title = normalise(programme.title)
        val description = normalise(programme.description)
        val combined = "$title $description".trim()
        val homeInTitle = containsAnyAlias(title, homeAliases)
        val awayInTitle = containsAnyAlias(title, awayAliases)
        val homeInCombined = homeInTitle || containsAnyAlias(combined, homeAliases)
        val awayInCombined = awayInTitle || containsAnyAlias(combined, awayAliases)
        // Hits in the title also count as hits in the combined text, so each team needs a hit in
        // at least one of the two.
        if (!homeInCombined || !awayInCombined) return null

        val teamDistance = closestAliasDistance(combined, homeAliases, awayAliases)
        // A pair counts as direct when both teams are in the title, or when their closest hits in
        // the combined text are at most 180 characters apart.
        val directPair = (homeInTitle && awayInTitle) ||
            (teamDistance != null && teamDistance <= MAX_TEAM_PAIR_DISTANCE_CHARS)
        if (!directPair) return null

        var confidence = when {
            homeInTitle && awayInTitle -> 100
            !homeInTitle && !awayInTitle -> 82
            else -> 90
        }
        if (teamDistance != null && teamDistance <= STRONG_TEAM_PAIR_DISTANCE_CHARS) confidence += 10

        val programmeStart = programme.startEpochSeconds
        val programmeEnd = programme.endEpochSeconds
        confidence += when {
            // With kickoff at 15:00, a 14:45–17:00 programme overlaps the ±30-minute band and gets
            // +20. A programme starting at 15:40 is 40 minutes off and gets +12, one at 16:20 gets
            // +6, and one at 17:00 gets nothing.
            programmeStart <= kickoffEpochSeconds + 30L * 60L && programmeEnd >= kickoffEpochSeconds - 30L * 60L -> 20
            else -> {
                val distance = abs(programmeStart - kickoffEpochSeconds)
                when {
                    distance <= 45L * 60L -> 12
                    distance <= 90L * 60L -> 6
                    else -> 0
                }
            }
        }
        return confidence
    }

    // Smallest character gap between any occurrence of a first alias and any occurrence of a second alias.
    private fun closestAliasDistance(
        text: String,
        firstAliases: Set<String>,
        secondAliases: Set<String>,
    ): Int? {
        if (text.isBlank()) return null
        // Positions index the space-padded text, but both sides are padded the same way, so their
        // differences match gaps in the unpadded text.
        val firstHits = firstAliases.flatMap { phrasePositions(text, it) }
        val secondHits = secondAliases.flatMap { phrasePositions(text, it) }
        if (firstHits.isEmpty() || secondHits.isEmpty()) return null
        // Compares every pair of hits. An alias shared by both teams matches at the same position,
        // which gives a distance of 0.
        return firstHits.minOf { first -> secondHits.minOf { second -> abs(first - second) } }
    }

    private fun phrasePositions(text: String, phrase: String): List<Int> {
        if (text.isBlank() || phrase.isBlank()) return emptyList()
        val paddedText = " $text "
        val paddedPhrase = " $phrase "
        val positions = mutableListOf<Int>()
        var index = paddedText.indexOf(paddedPhrase)
        while (index >= 0) {
            positions += index
            // Restarting one character after each hit also finds overlapping occurrences.
            index = paddedText.indexOf(paddedPhrase, startIndex = index + 1)
        }
        return positions
    }

    private fun containsAnyAlias(text: String, aliases: Set<String>): Boolean =
        aliases.any { containsPhrase(text, it) }

    private fun containsPhrase(text: String, phrase: String): Boolean {
        if (text.isBlank() || phrase.isBlank()) return false
        val paddedText = " $text "
        val paddedPhrase = " $phrase "
        return paddedText.contains(paddedPhrase)
    }

    /**
     * A name made only of noise words becomes empty, and teamAliases' length filter then drops it.
     */
    private fun stripClubWords(value: String): String =
        value.split(" ")
            .filterNot { it in clubNoiseWords }
            .joinToString(" ")
            .trim()

    /**
     * "Atlético de Madrid" becomes "atletico de madrid": combining marks are removed after NFD,
     * then every run of non-alphanumerics collapses to one space.
     */
    private fun normalise(value: String): String {
        if (value.isBlank()) return ""
        val lowerNoAccents = Normalizer.normalize(
            value
                // Letters with no NFD decomposition are spelt out so they survive the ASCII filter below.
                .replace("ø", "o", ignoreCase = true)
                .replace("ł", "l", ignoreCase = true)
                .replace("đ", "d", ignoreCase = true)
                .replace("ð", "d", ignoreCase = true)
                .replace("þ", "th", ignoreCase = true)
                .replace("æ", "ae", ignoreCase = true)
                .replace("œ", "oe", ignoreCase = true),
            Normalizer.Form.NFD,
        ).replace("\\p{Mn}+".toRegex(), "").lowercase(Locale.UK)
        return lowerNoAccents
            .replace("&", " and ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun readCachedResolution(cacheKey: String, nowMillis: Long): Resolution? = synchronized(resolutionCacheLock) {
        val cached = resolutionCache[cacheKey] ?: return null
        val maxAgeMillis = if (cached.resolution.matches.isEmpty()) {
            EMPTY_MATCH_CACHE_MAX_AGE_MILLIS
        } else {
            MATCH_CACHE_MAX_AGE_MILLIS
        }
        // Expired entries are removed here on read; nothing else ages them out.
        if (nowMillis - cached.cachedAtMillis > maxAgeMillis) {
            resolutionCache.remove(cacheKey)
            null
        } else {
            cached.resolution
        }
    }

    /**
     * Re-putting an existing key keeps its original position in the LinkedHashMap, so eviction
     * removes the earliest-inserted key, not the least recently written one.
     */
    private fun writeCachedResolution(cacheKey: String, resolution: Resolution) {
        synchronized(resolutionCacheLock) {
            resolutionCache[cacheKey] = CachedResolution(resolution.copy(fromCache = false), System.currentTimeMillis())
            while (resolutionCache.size > MAX_CACHED_FIXTURES) {
                val oldestKey = resolutionCache.keys.firstOrNull() ?: break
                resolutionCache.remove(oldestKey)
            }
        }
    }

    private fun resolutionCacheKey(
        session: XtreamSession,
        fixture: SportsFixtureRepository.SportsFixture,
    ): String = listOf(
        session.serverUrl.trim().lowercase(Locale.UK),
        session.username.trim().lowercase(Locale.UK),
        fixture.id,
    ).joinToString("|")

    /**
     * Uses the monotonic nanoTime clock, and the coercion keeps the reported duration from going
     * negative.
     */
    private fun elapsedMillis(startedNanos: Long): Long =
        ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(0L)
}
