/*
 * Builds per-category programme guides for IPTV channel lists. loadCategory starts from the memory
 * or disk guide and picks the streams whose coverage is too short. With preferLongGuide it first
 * fills them from a provider-wide XMLTV snapshot. It then fetches the rest in batches through
 * loadWithFallback, saving to memory and disk after every batch. Shared state is four concurrent
 * maps (category guides, empty-result marks, XMLTV snapshots, XMLTV failure times) plus one mutex
 * that serializes XMLTV downloads; disk files are JSON named by hashed session and category.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Category EPG store for IPTV browsing. It fills category guides from the provider XMLTV and from batched
 * Xtream short-EPG fallbacks, saves progress to a disk cache and serves cached data first.
 */
object XtreamGuideRepository {
    /**
     * Counts request groups, not streams: at most eight loadWithFallback calls run at once per
     * batch, and a batch must finish before the next starts.
     */
    private const val BATCH_SIZE = 8

    private const val SHORT_EPG_LIMIT = 96

    /**
     * Short-EPG tries per stream; the waits between tries are 250 ms and then 500 ms, with none
     * after the last try.
     */
    private const val MAX_ATTEMPTS = 3

    private const val RETRY_DELAY_MS = 250L

    /**
     * trimWindow drops programmes that ended more than six hours ago.
     */
    private const val HISTORY_SECONDS = 6L * 60L * 60L

    /**
     * trimWindow also drops programmes that start more than 48 hours ahead.
     */
    private const val FUTURE_SECONDS = 48L * 60L * 60L

    /**
     * entryUsable needs coverage reaching past now plus four hours.
     */
    private const val REFRESH_AHEAD_SECONDS = 4L * 60L * 60L

    /**
     * entryUsableForLongGuide needs coverage reaching past now plus twelve hours.
     */
    private const val LONG_GUIDE_AHEAD_SECONDS = 12L * 60L * 60L

    /**
     * An observed empty guide counts as usable for one hour, so channels without EPG are not
     * requested again on every load.
     */
    private const val EMPTY_RETRY_MS = 60L * 60L * 1000L

    /**
     * After a failed XMLTV download, non-forced calls return an empty map for one hour instead of
     * downloading again.
     */
    private const val XMLTV_FAILURE_RETRY_MS = 60L * 60L * 1000L

    /**
     * A stored XMLTV snapshot is reused for four hours from its load time.
     */
    private const val XMLTV_REFRESH_MS = 4L * 60L * 60L * 1000L

    private const val MAX_MEMORY_CATEGORY_GUIDES = 18

    private const val MAX_MEMORY_XMLTV_PROVIDERS = 3

    /**
     * Keyed by the trimmed URL and the username as given; sessionKey instead lowercases both, so
     * memory and disk keys can differ by case.
     */
    private val cache = ConcurrentHashMap<CacheKey, CategoryGuide>()

    /**
     * Maps emptyKey to the wall-clock millis when an empty programme list was last stored for that
     * stream.
     */
    private val emptyObservedAt = ConcurrentHashMap<String, Long>()

    /**
     * Keyed by sessionKey; holds at most MAX_MEMORY_XMLTV_PROVIDERS snapshots.
     */
    private val xmlTvCache = ConcurrentHashMap<String, XmlTvSnapshot>()

    private val xmlTvFailureAt = ConcurrentHashMap<String, Long>()

    /**
     * One lock for every session, so downloads for different providers also wait on each other.
     */
    private val xmlTvMutex = Mutex()

    /**
     * Returns a guide with exactly one entry per given stream, in the caller's stream list. Any
     * exception becomes a failed Result. onPartial receives snapshots as they improve, and
     * onProgress receives stream counts.
     */
    suspend fun loadCategory(
        session: XtreamSession,
        categoryId: String,
        streams: List<XtreamStream>,
        forceRefresh: Boolean = false,
        preferLongGuide: Boolean = false,
        onProgress: ((completed: Int, total: Int) -> Unit)? = null,
        onPartial: ((CategoryGuide) -> Unit)? = null
    ): Result<CategoryGuide> = runCatching {
        // Drops expired empty marks and failure times first, so stale marks cannot make an entry
        // look usable.
        pruneTransientMemory()
        val key = CacheKey(session.serverUrl.trim().trimEnd('/'), session.username, categoryId)
        val now = System.currentTimeMillis() / 1000L
        // forceRefresh skips both memory and disk; a disk hit is promoted into memory.
        val cached = if (forceRefresh) null else cache[key] ?: readDisk(session, categoryId)?.also { putCategoryCache(key, it) }
        val result = (cached?.programmesByStreamId ?: emptyMap()).toMutableMap()
        var loadedAtMillis = cached?.loadedAtMillis
        // Example: an entry ending at now plus five hours is usable for the normal guide but
        // missing for the long guide. With forceRefresh every stream is missing.
        var missing = streams.filter { stream ->
            val entry = result[stream.id].orEmpty()
            if (forceRefresh) true else if (preferLongGuide) !entryUsableForLongGuide(session, stream.id, entry, now)
            else !entryUsable(session, stream.id, entry, now)
        }
        // This first snapshot holds every cached stream id, including ids absent from streams.
        cached?.let { onPartial?.invoke(CategoryGuide(categoryId, it.loadedAtMillis, result.toMap())) }
        if (preferLongGuide && missing.isNotEmpty()) {
            // Fill the channels still lacking coverage from the provider XMLTV, trimmed to the guide window.
            val xml = providerXmlTv(session, forceRefresh)
            if (xml.isNotEmpty()) {
                // The exact epg id is tried first, and this lowercased copy is the fallback. If
                // keys differ only by case, the last one wins.
                val lowerCaseXml = xml.entries.associate { it.key.lowercase() to it.value }
                missing.forEach { stream ->
                    val epgId = stream.epgChannelId?.trim().orEmpty()
                    if (epgId.isNotBlank()) {
                        val programmes = xml[epgId] ?: lowerCaseXml[epgId.lowercase()].orEmpty()
                        if (programmes.isNotEmpty()) {
                            // trimWindow can empty the list when all programmes fall outside the
                            // window; rememberEmpty then marks the stream, which counts as usable
                            // for an hour.
                            result[stream.id] = programmes.trimWindow()
                            rememberEmpty(session, stream.id, result[stream.id].orEmpty())
                        }
                    }
                }
                // Saved and announced even when no stream matched, so the load time advances.
                val updated = CategoryGuide(categoryId, System.currentTimeMillis(), streams.associate { it.id to result[it.id].orEmpty() })
                putCategoryCache(key, updated)
                writeDisk(session, updated)
                onPartial?.invoke(updated)
                loadedAtMillis = updated.loadedAtMillis
                // Only the streams that still lack long-guide coverage go on to the short-EPG fallback.
                missing = streams.filter { stream ->
                    !entryUsableForLongGuide(session, stream.id, result[stream.id].orEmpty(), now)
                }
            }
        }
        // The loaded-at time is the cached one, or the XMLTV fill time if that path ran; it is
        // only now when there was neither.
        if (missing.isEmpty()) {
            onProgress?.invoke(streams.size, streams.size)
            // When nothing was fetched, the cached load time is kept so the guide does not appear
            // freshly loaded; a guide filled from the provider XMLTV keeps that load's time.
            return@runCatching CategoryGuide(categoryId, loadedAtMillis ?: System.currentTimeMillis(), streams.associate { it.id to result[it.id].orEmpty() }).also { putCategoryCache(key, it) }
        }
        // Streams that were already usable count as done before any request.
        var completed = streams.size - missing.size
        onProgress?.invoke(completed, streams.size)
        // Streams sharing an EPG identity are fetched once and the result is fanned out to all of them.
        val requestGroups = missing.groupBy { stream ->
            stream.epgChannelId?.trim()?.takeIf { it.isNotBlank() }?.lowercase()?.let { "epg:$it" } ?: "stream:${stream.id}"
        }.values.toList()
        requestGroups.chunked(BATCH_SIZE).forEach { batch ->
            val loaded = coroutineScope {
                batch.map { group ->
                    async {
                        val representative = group.first()
                        // Only the first stream's id is requested; the result is assumed to hold
                        // for the whole group.
                        group to loadWithFallback(session, representative.id)
                    }
                }.map { it.await() }
            }
            // A failed group leaves earlier entries in place, and its empty mark is not changed.
            loaded.forEach { (group, programmesResult) ->
                programmesResult.onSuccess { programmes ->
                    group.forEach { stream -> result[stream.id] = programmes; rememberEmpty(session, stream.id, programmes) }
                }
                // Failed batches remain usable unknowns; already cached entries remain visible.
            }
            // Progress advances by streams, so one shared group can move it by several.
            completed += batch.sumOf { it.size }
            val updated = CategoryGuide(categoryId, System.currentTimeMillis(), streams.associate { it.id to result[it.id].orEmpty() })
            putCategoryCache(key, updated)
            writeDisk(session, updated)
            onPartial?.invoke(updated)
            onProgress?.invoke(completed.coerceAtMost(streams.size), streams.size)
        }
        // The final guide gets a fresh load time and is stored in memory and on disk.
        CategoryGuide(categoryId, System.currentTimeMillis(), streams.associate { it.id to result[it.id].orEmpty() }).also { putCategoryCache(key, it); writeDisk(session, it) }
    }

    /**
     * Checks the cache twice: outside the lock for speed, then inside it because another coroutine
     * may have finished a download while this one waited. forceRefresh skips both checks and
     * downloads even during the failure backoff.
     */
    private suspend fun providerXmlTv(session: XtreamSession, forceRefresh: Boolean): Map<String, List<XtreamEpgProgramme>> {
        pruneTransientMemory()
        val sessionKey = sessionKey(session)
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            xmlTvCache[sessionKey]?.takeIf { now - it.loadedAtMillis < XMLTV_REFRESH_MS }?.let { return it.programmesByChannelId }
            xmlTvFailureAt[sessionKey]?.takeIf { now - it < XMLTV_FAILURE_RETRY_MS }?.also { return emptyMap() }
        }
        return xmlTvMutex.withLock {
            val lockedNow = System.currentTimeMillis()
            if (!forceRefresh) {
                xmlTvCache[sessionKey]?.takeIf { lockedNow - it.loadedAtMillis < XMLTV_REFRESH_MS }?.let { return it.programmesByChannelId }
                xmlTvFailureAt[sessionKey]?.takeIf { lockedNow - it < XMLTV_FAILURE_RETRY_MS }?.also { return emptyMap() }
            }
            // If listing live streams fails, the set is empty and the function returns empty
            // without recording a failure, so the next call tries again.
            val wanted = XtreamContentRepository.getAllLiveStreams(session).getOrElse { emptyList() }
                .mapNotNull { it.epgChannelId?.trim()?.takeIf(String::isNotBlank) }
                .toSet()
            if (wanted.isEmpty()) return@withLock emptyMap()
            // Success clears the backoff and stores the snapshot, which may evict the oldest
            // provider.
            XtreamXmlTvClient.load(session, wanted).onSuccess {
                xmlTvFailureAt.remove(sessionKey)
                putXmlTvCache(sessionKey, XmlTvSnapshot(System.currentTimeMillis(), it))
            }.getOrElse {
                // Starts the one-hour backoff during which non-forced calls get an empty map.
                xmlTvFailureAt[sessionKey] = System.currentTimeMillis()
                emptyMap()
            }
        }
    }

    /** Maps each stream to its programmes from the provider-wide XMLTV cache. */
    suspend fun loadProviderProgrammesForStreams(session: XtreamSession, streams: List<XtreamStream>, forceRefresh: Boolean = false): Result<Map<String, List<XtreamEpgProgramme>>> = runCatching {
        val xmlTv = providerXmlTv(session, forceRefresh)
        val sessionKey = sessionKey(session)
        if (xmlTv.isEmpty() && xmlTvFailureAt[sessionKey]?.let { System.currentTimeMillis() - it < XMLTV_FAILURE_RETRY_MS } == true) {
            throw IllegalStateException("Provider TV Guide refresh failed.")
        }
        val lowerCaseXml = xmlTv.entries.associate { it.key.lowercase() to it.value }
        streams.associate { stream ->
            val epgId = stream.epgChannelId?.trim().orEmpty()
            // Uses the same matching as loadCategory: exact id first, then case-insensitive. A
            // blank epg id gives an empty list.
            stream.id to if (epgId.isBlank()) emptyList() else (xmlTv[epgId] ?: lowerCaseXml[epgId.lowercase()].orEmpty()).trimWindow()
        }
    }

    suspend fun loadStream(session: XtreamSession, streamId: String): Result<List<XtreamEpgProgramme>> = loadWithFallback(session, streamId)

    /**
     * Uses the full EPG when, after trimming, any programme ends after now. A full-EPG failure
     * counts as empty. Otherwise it tries the short EPG up to three times and returns the first
     * success, even an empty one.
     */
    internal suspend fun loadWithFallback(session: XtreamSession, streamId: String): Result<List<XtreamEpgProgramme>> {
        val full = XtreamEpgClient.getFullEpg(session, streamId)
        val fullProgrammes = full.getOrNull().orEmpty().trimWindow()
        val now = System.currentTimeMillis() / 1000L
        if (fullProgrammes.any { it.endEpochSeconds > now }) return Result.success(fullProgrammes)
        // Without any upcoming programme in the full EPG, fall back to the short EPG endpoint with retries.
        var lastError = full.exceptionOrNull()
        repeat(MAX_ATTEMPTS) { attempt ->
            XtreamEpgClient.getShortEpg(session, streamId, SHORT_EPG_LIMIT).fold(
                onSuccess = { return Result.success(it.trimWindow()) },
                onFailure = { lastError = it }
            )
            if (attempt < MAX_ATTEMPTS - 1) delay(RETRY_DELAY_MS * (attempt + 1L))
        }
        return Result.failure(lastError ?: IllegalStateException("EPG request failed."))
    }

    /**
     * Example: with now at 1,000,000 s, programmes are kept if they end after 978,400 and start
     * before 1,172,800. The first copy of each start, end and title triple is kept; descriptions
     * are ignored. The result is sorted by start.
     */
    internal fun List<XtreamEpgProgramme>.trimWindow(): List<XtreamEpgProgramme> {
        val now = System.currentTimeMillis() / 1000L
        val minimumEnd = now - HISTORY_SECONDS
        val maximumStart = now + FUTURE_SECONDS
        return filter { it.endEpochSeconds > minimumEnd && it.startEpochSeconds < maximumStart }
            .distinctBy { "${it.startEpochSeconds}|${it.endEpochSeconds}|${it.title}" }
            .sortedBy { it.startEpochSeconds }
    }

    /**
     * An empty list is usable only while a recent empty mark exists; otherwise it must be fetched
     * again.
     */
    private fun entryUsableForLongGuide(session: XtreamSession, streamId: String, programmes: List<XtreamEpgProgramme>, nowEpochSeconds: Long): Boolean {
        if (programmes.isEmpty()) return emptyObservedAt[emptyKey(session, streamId)]?.let { System.currentTimeMillis() - it < EMPTY_RETRY_MS } == true
        return programmes.maxOf { it.endEpochSeconds } > nowEpochSeconds + LONG_GUIDE_AHEAD_SECONDS
    }

    private fun entryUsable(session: XtreamSession, streamId: String, programmes: List<XtreamEpgProgramme>, nowEpochSeconds: Long): Boolean {
        // Example: with coverage ending at now plus three hours, the entry is refetched, because
        // it must reach past now plus four hours.
        if (programmes.isEmpty()) return emptyObservedAt[emptyKey(session, streamId)]?.let { System.currentTimeMillis() - it < EMPTY_RETRY_MS } == true
        // Usable only while coverage still extends beyond the refresh-ahead margin.
        return programmes.maxOf { it.endEpochSeconds } > nowEpochSeconds + REFRESH_AHEAD_SECONDS
    }

    private fun putCategoryCache(key: CacheKey, guide: CategoryGuide) {
        cache[key] = guide
        // Over the cap, it keeps the 18 guides with the latest load times, not the most recently
        // used ones.
        if (cache.size <= MAX_MEMORY_CATEGORY_GUIDES) return
        cache.entries.sortedByDescending { it.value.loadedAtMillis }
            .take(MAX_MEMORY_CATEGORY_GUIDES)
            .map { it.key }
            .toHashSet()
            .let { retained -> cache.keys.removeIf { it !in retained } }
    }

    private fun putXmlTvCache(sessionKey: String, snapshot: XmlTvSnapshot) {
        xmlTvCache[sessionKey] = snapshot
        if (xmlTvCache.size <= MAX_MEMORY_XMLTV_PROVIDERS) return
        xmlTvCache.entries.sortedByDescending { it.value.loadedAtMillis }
            .take(MAX_MEMORY_XMLTV_PROVIDERS)
            .map { it.key }
            .toHashSet()
            .let { retained -> xmlTvCache.keys.removeIf { it !in retained } }
    }

    /**
     * Entries exactly at the limit stay until a later prune, but they no longer count as fresh
     * because the checks use a strict less-than.
     */
    private fun pruneTransientMemory(nowMillis: Long = System.currentTimeMillis()) {
        emptyObservedAt.entries.removeIf { nowMillis - it.value > EMPTY_RETRY_MS }
        xmlTvFailureAt.entries.removeIf { nowMillis - it.value > XMLTV_FAILURE_RETRY_MS }
    }

    private fun rememberEmpty(session: XtreamSession, streamId: String, programmes: List<XtreamEpgProgramme>) {
        val key = emptyKey(session, streamId)
        // A non-empty result clears the mark, so the stream is judged by coverage again.
        if (programmes.isEmpty()) emptyObservedAt[key] = System.currentTimeMillis() else emptyObservedAt.remove(key)
    }

    /**
     * Scopes empty marks to the hashed provider and user, so equal stream ids on different servers
     * do not collide.
     */
    private fun emptyKey(session: XtreamSession, streamId: String) = "${sessionKey(session)}|$streamId"

    /**
     * Returns null when the file is missing or unreadable, when its schema version is not 1, or
     * when its stored session key or category differs from the request.
     */
    private suspend fun readDisk(session: XtreamSession, categoryId: String): CategoryGuide? = withContext(Dispatchers.IO) {
        val file = cacheFile(session, categoryId)
        if (!Files.exists(file)) return@withContext null
        runCatching {
            val json = JSONObject(Files.readString(file, StandardCharsets.UTF_8))
            if (json.getInt("schemaVersion") != 1 || json.getString("sessionKey") != sessionKey(session) || json.getString("categoryId") != categoryId) return@runCatching null
            val streams = json.getJSONObject("streams")
            CategoryGuide(categoryId, json.getLong("loadedAtMillis"), streams.keys().asSequence().associateWith { streamId ->
                val array = streams.getJSONArray(streamId)
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // optString returns an empty string when the description is absent.
                    XtreamEpgProgramme(title = item.getString("title"), description = item.optString("description"), startEpochSeconds = item.getLong("start"), endEpochSeconds = item.getLong("end"))
                }
            })
        }.getOrNull()
    }

    private suspend fun writeDisk(session: XtreamSession, guide: CategoryGuide): Unit = withContext(Dispatchers.IO) {
        val file = cacheFile(session, guide.categoryId)
        Files.createDirectories(file.parent)
        val streams = JSONObject()
        guide.programmesByStreamId.forEach { (streamId, programmes) ->
            streams.put(streamId, JSONArray(programmes.map { JSONObject().put("title", it.title).put("description", it.description).put("start", it.startEpochSeconds).put("end", it.endEpochSeconds) }))
        }
        val payload = JSONObject().put("schemaVersion", 1).put("sessionKey", sessionKey(session)).put("categoryId", guide.categoryId).put("loadedAtMillis", guide.loadedAtMillis).put("streams", streams)
        // The file is written to a sibling temp file of its own and then moved, so readers never
        // see a half-written cache and two loads of one category never share a temp file.
        val temporary = Files.createTempFile(file.parent, "${file.fileName}.", ".tmp")
        Files.writeString(temporary, payload.toString(), StandardCharsets.UTF_8)
        runCatching {
            // If the file system refuses an atomic move, it falls back to a plain replacing move.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * The name is the 24-hex session key plus the first 12 hex characters of the category hash.
     */
    internal fun cacheFile(session: XtreamSession, categoryId: String): Path = cacheRoot().resolve("${sessionKey(session)}_${sha256(categoryId).take(12)}.json")

    private fun cacheRoot(): Path {
        val localAppData = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
        // LOCALAPPDATA is used when set and not blank; otherwise a hidden folder under the user's
        // home directory.
        return if (localAppData != null) Paths.get(localAppData, "BelvaLin", "cache", "epg") else Paths.get(System.getProperty("user.home"), ".belvalin-desktop", "cache", "epg")
    }

    /**
     * URL and username are lowercased, so sessions that differ only by case share disk files,
     * XMLTV snapshots and empty marks.
     */
    private fun sessionKey(session: XtreamSession) = sha256("${session.serverUrl.trim().trimEnd('/').lowercase()}|${session.username.trim().lowercase()}").take(24)

    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Clears memory only; disk files stay, so the next non-forced load reads them again.
     */
    fun clear() {
        cache.clear()
        emptyObservedAt.clear()
        xmlTvCache.clear()
        xmlTvFailureAt.clear()
    }

    /**
     * Memory key for a category guide; its fields are compared as given, unlike the hashed disk
     * key.
     */
    private data class CacheKey(val serverUrl: String, val username: String, val categoryId: String)

    data class CategoryGuide(
        val categoryId: String,
        val loadedAtMillis: Long,
        val programmesByStreamId: Map<String, List<XtreamEpgProgramme>>
    ) {
        /**
         * Counts programmes across all streams; a programme shared by a group counts once per
         * stream.
         */
        val programmeCount: Int get() = programmesByStreamId.values.sumOf { it.size }
    }

    /**
     * One provider's XMLTV programmes by channel id, with the time they were stored, used for the
     * four-hour reuse check.
     */
    internal data class XmlTvSnapshot(
        val loadedAtMillis: Long,
        val programmesByChannelId: Map<String, List<XtreamEpgProgramme>>
    )
}
