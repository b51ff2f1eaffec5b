/*
 * Keeps per-account viewing state (recent channels, favourite and watched id sets, and playback
 * progress for movies and episodes) in one JSON file per account. Each public method holds the
 * object's lock. It reads the whole file into a JSONObject, changes one or two arrays and writes
 * the whole object back through a temporary file and a move. A missing or malformed file reads as
 * empty. A malformed file is remembered so that the next write first moves it aside. Progress is
 * stored only once past ten seconds or when watched, and unfinished entries are capped while
 * watched ones are not.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/** Desktop-only JSON state, stored in one file per server + username. */
object BelvaLinIptvStateStore {
    /**
     * Applies per progress array and counts only unfinished entries; watched entries are kept
     * beyond it (see the partition in saveProgress).
     */
    private const val MAX_PROGRESS_ENTRIES = 100
    /**
     * recordRecentChannel keeps the new channel plus at most 14 earlier ones.
     */
    private const val MAX_RECENT_CHANNELS = 15
    /**
     * Holds at most one path, shared across all accounts. It is set when a read fails, and cleared
     * when that same file later reads cleanly or has been moved aside by writeJson.
     */
    private var unreadableFile: Path? = null

    /**
     * Entries that are not objects or have a blank id are skipped. A missing name becomes
     * "Channel" and a missing categoryId becomes empty. File order is kept, which
     * recordRecentChannel writes newest first.
     */
    fun loadRecentChannels(session: XtreamSession): List<XtreamStream> = synchronized(this) {
        val json = readJson(session)
        val array = json.optJSONArray("recentChannels") ?: return@synchronized emptyList()
        val channels = mutableListOf<XtreamStream>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
            channels.add(
                XtreamStream(
                    id = id,
                    name = item.optString("name", "Channel"),
                    iconUrl = item.optNullableString("iconUrl"),
                    categoryId = item.optString("categoryId", ""),
                    epgChannelId = item.optNullableString("epgChannelId"),
                    containerExtension = item.optNullableString("containerExtension"),
                )
            )
        }
        channels
    }

    /**
     * Moves the channel to the front without duplicating it. With 15 stored channels A..O,
     * recording P drops O, while recording C gives C, A, B, D..O. A blank id writes nothing.
     */
    fun recordRecentChannel(session: XtreamSession, stream: XtreamStream) = synchronized(this) {
        if (stream.id.isBlank()) return@synchronized
        // Calls a synchronized method while already holding the same lock; JVM monitors are
        // reentrant, so this does not block.
        val existing = loadRecentChannels(session)
            .filterNot { it.id == stream.id }
            .take(MAX_RECENT_CHANNELS - 1)
        val updated = listOf(stream) + existing
        // The file is read again so that every other key is carried over; only recentChannels is
        // replaced.
        val json = readJson(session)
        val array = JSONArray()
        updated.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .putNullable("iconUrl", item.iconUrl)
                    .put("categoryId", item.categoryId)
                    .putNullable("epgChannelId", item.epgChannelId)
                    .putNullable("containerExtension", item.containerExtension)
            )
        }
        json.put("recentChannels", array)
        writeJson(session, json)
    }

    fun loadFavouriteChannelIds(session: XtreamSession): Set<String> = synchronized(this) {
        loadIdSet(session, "favouriteChannels")
    }

    fun loadFavouriteMovieIds(session: XtreamSession): Set<String> = synchronized(this) {
        loadIdSet(session, "favouriteMovies")
    }

    fun loadFavouriteSeriesIds(session: XtreamSession): Set<String> = synchronized(this) {
        loadIdSet(session, "favouriteSeries")
    }

    fun toggleFavouriteChannel(session: XtreamSession, streamId: String): Boolean = synchronized(this) {
        toggleId(session, "favouriteChannels", streamId)
    }

    fun toggleFavouriteMovie(session: XtreamSession, movieId: String): Boolean = synchronized(this) {
        toggleId(session, "favouriteMovies", movieId)
    }

    fun toggleFavouriteSeries(session: XtreamSession, seriesId: String): Boolean = synchronized(this) {
        toggleId(session, "favouriteSeries", seriesId)
    }

    /**
     * Reads the file itself, for callers that only look at the set.
     */
    private fun loadIdSet(session: XtreamSession, key: String): Set<String> {
        val json = readJson(session)
        return loadIdSet(json, key)
    }

    /**
     * Works on an already-read object, so callers can change it and write that same object back.
     * Blank values are dropped, duplicates collapse, and file order is kept.
     */
    private fun loadIdSet(json: JSONObject, key: String): Set<String> {
        val array = json.optJSONArray(key) ?: return emptySet()
        val values = linkedSetOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index)
            if (value.isNotBlank()) values.add(value)
        }
        return values
    }

    /**
     * Returns the state after the toggle: true if the id is now stored. A blank id returns false
     * and writes nothing. add() returns false when the id is already present, which selects the
     * removal branch. A newly added id goes to the end, because toMutableSet keeps insertion
     * order.
     */
    private fun toggleId(session: XtreamSession, key: String, id: String): Boolean {
        if (id.isBlank()) return false
        val json = readJson(session)
        val values = loadIdSet(json, key).toMutableSet()
        if (!values.add(id)) values.remove(id)
        val favourite = values.contains(id)
        val array = JSONArray()
        values.forEach(array::put)
        json.put(key, array)
        writeJson(session, json)
        return favourite
    }

    /**
     * Unlike toggleId, the target state is given explicitly, so repeating the call changes
     * nothing. The file is still rewritten each time.
     */
    private fun setId(session: XtreamSession, key: String, id: String, present: Boolean) {
        if (id.isBlank()) return
        val json = readJson(session)
        val values = loadIdSet(json, key).toMutableSet()
        if (present) values.add(id) else values.remove(id)
        val array = JSONArray()
        values.forEach { array.put(it) }
        json.put(key, array)
        writeJson(session, json)
    }

    /**
     * saveProgress keeps at most one entry per id, so the first match is the only one.
     */
    fun loadMovieProgress(session: XtreamSession, movieId: String): PlaybackProgress? = synchronized(this) {
        loadProgressArray(session, "movieProgress").firstOrNull { it.itemId == movieId }
    }

    fun loadAllMovieProgress(session: XtreamSession): Map<String, PlaybackProgress> = synchronized(this) {
        loadProgressArray(session, "movieProgress").associateBy { it.itemId }
    }

    fun loadAllEpisodeProgress(session: XtreamSession): List<PlaybackProgress> = synchronized(this) {
        loadProgressArray(session, "episodeProgress")
    }

    // ── Watched state ──

    fun loadWatchedSeriesIds(session: XtreamSession): Set<String> = synchronized(this) {
        loadIdSet(session, "watchedSeries")
    }

    fun setSeriesWatched(session: XtreamSession, seriesId: String, watched: Boolean) = synchronized(this) {
        setId(session, "watchedSeries", seriesId, watched)
    }

    /** Mark one episode watched (or unwatched). Manual toggle clears any resume position. */
    fun setEpisodeWatched(
        session: XtreamSession,
        series: XtreamSeries,
        episode: XtreamEpisode,
        watched: Boolean,
    ) = synchronized(this) {
        // Reuses the stored duration, since the caller has none. With a stored duration of
        // 2_700_000, marking watched saves position 2_700_000. Unmarking passes position 0 with
        // forceWatched false, so saveProgress drops the entry entirely. With no entry yet, a
        // watched mark is stored with zero position and duration.
        val existing = loadEpisodeProgress(session, episode.id)
        val duration = existing?.durationMs ?: 0L
        val position = if (watched) duration else 0L
        saveProgress(session, "episodeProgress", episode.id, series.id, position, duration, forceWatched = watched)
    }

    /** Mark every episode of a series watched AND record the series itself as watched. */
    fun markSeriesWatched(
        session: XtreamSession,
        series: XtreamSeries,
        episodes: List<XtreamEpisode>,
    ) = synchronized(this) {
        // Each episode is its own read and write of the file, so N episodes mean N + 1 writes.
        episodes.forEach { episode ->
            setEpisodeWatched(session, series, episode, watched = true)
        }
        setSeriesWatched(session, series.id, watched = true)
    }

    /** Clear the watched state of a series and of its watched episodes. */
    fun markSeriesUnwatched(
        session: XtreamSession,
        seriesId: String,
    ) = synchronized(this) {
        // Only watched entries of this series are removed; partly watched episodes keep their
        // resume positions.
        val json = readJson(session)

        // Remove watched progress entries belonging to this series
        val filtered = loadProgressArray(json, "episodeProgress")
            .filterNot { it.seriesId == seriesId && it.watched } // remove watched

        val newArr = JSONArray()
        filtered.forEach { entry ->
            newArr.put(
                JSONObject()
                    .put("itemId", entry.itemId)
                    .putNullable("seriesId", entry.seriesId)
                    .put("positionMs", entry.positionMs)
                    .put("durationMs", entry.durationMs)
                    .put("watched", entry.watched)
                    .put("updatedAtMs", entry.updatedAtMs)
            )
        }
        json.put("episodeProgress", newArr)

        // Remove from watched series set
        val watchedIds = loadIdSet(session, "watchedSeries").toMutableSet()
        watchedIds.remove(seriesId)

        val arr = JSONArray()
        watchedIds.forEach { arr.put(it) }
        json.put("watchedSeries", arr)

        writeJson(session, json)
    }

    fun saveMovieProgress(
        session: XtreamSession,
        movie: XtreamMovie,
        positionMs: Long,
        durationMs: Long,
    ) = synchronized(this) {
        // No forceWatched here, so saveProgress infers watched from the 95% rule.
        saveProgress(session, "movieProgress", movie.id, seriesId = null, positionMs, durationMs)
    }

    /** Mark a movie watched (or unwatched). Manual toggle clears any resume position. */
    fun setMovieWatched(session: XtreamSession, movieId: String, watched: Boolean) = synchronized(this) {
        // Same pattern as setEpisodeWatched: the stored duration becomes the position when marking
        // watched, and unmarking removes the entry.
        val existing = loadMovieProgress(session, movieId)
        val duration = existing?.durationMs ?: 0L
        val position = if (watched) duration else 0L
        saveProgress(
            session, "movieProgress",
            itemId = movieId, seriesId = null,
            positionMs = position, durationMs = duration,
            forceWatched = watched,
        )
    }

    fun loadEpisodeProgress(session: XtreamSession, episodeId: String): PlaybackProgress? = synchronized(this) {
        loadProgressArray(session, "episodeProgress").firstOrNull { it.itemId == episodeId }
    }

    /**
     * Keyed by episode id, and only episodes whose entries carry this series id are included.
     */
    fun loadSeriesProgress(session: XtreamSession, seriesId: String): Map<String, PlaybackProgress> = synchronized(this) {
        loadProgressArray(session, "episodeProgress")
            .filter { it.seriesId == seriesId }
            .associateBy { it.itemId }
    }

    fun saveEpisodeProgress(
        session: XtreamSession,
        series: XtreamSeries,
        episode: XtreamEpisode,
        positionMs: Long,
        durationMs: Long,
    ) = synchronized(this) {
        saveProgress(session, "episodeProgress", episode.id, series.id, positionMs, durationMs)
    }

    private fun saveProgress(
        session: XtreamSession,
        arrayName: String,
        itemId: String,
        seriesId: String?,
        positionMs: Long,
        durationMs: Long,
        forceWatched: Boolean? = null,
    ) {
        if (itemId.isBlank()) return
        val safePosition = positionMs.coerceAtLeast(0L)
        val safeDuration = durationMs.coerceAtLeast(0L)
        // An explicit flag wins. Otherwise, with a duration of 3_600_000, any position from
        // 3_420_000 counts as watched. A zero duration never counts as watched.
        val watched = forceWatched ?: (safeDuration > 0L && safePosition >= safeDuration * 0.95)
        val json = readJson(session)
        // Any older entry for this item is dropped here, and the new one, if any, is appended
        // below.
        val existing = loadProgressArray(json, arrayName).filterNot { it.itemId == itemId }
        // Returning before the write leaves the old entry in the file. A save at 5_000 ms
        // therefore keeps an earlier resume point instead of erasing it.
        if (forceWatched == null && !watched && safePosition < 10_000L) {
            return
        }

        // The else branch is reached only when forceWatched is false and the position is under ten
        // seconds, which removes the item. A watched item with a known duration stores the full
        // duration as its position.
        val next = if (watched || safePosition >= 10_000L) {
            existing + PlaybackProgress(
                itemId = itemId,
                seriesId = seriesId,
                positionMs = if (watched && safeDuration > 0L) safeDuration else safePosition,
                durationMs = safeDuration,
                watched = watched,
                updatedAtMs = System.currentTimeMillis(),
            )
        } else {
            existing
        }
        // Watched entries are all kept, and only the 100 most recently updated unfinished ones
        // survive, so marking a long series watched pushes out neither its episodes nor others'.
        val (watchedEntries, unfinished) = next.sortedByDescending { it.updatedAtMs }.partition { it.watched }
        // The written order puts watched entries first, then unfinished ones newest first. An
        // entry with no updatedAtMs reads as 0, sorts last and is the first to be cut.
        val limited = watchedEntries + unfinished.take(MAX_PROGRESS_ENTRIES)
        val array = JSONArray()
        limited.forEach { item ->
            array.put(
                JSONObject()
                    .put("itemId", item.itemId)
                    .putNullable("seriesId", item.seriesId)
                    .put("positionMs", item.positionMs)
                    .put("durationMs", item.durationMs)
                    .put("watched", item.watched)
                    .put("updatedAtMs", item.updatedAtMs)
            )
        }
        json.put(arrayName, array)
        writeJson(session, json)
    }

    private fun loadProgressArray(session: XtreamSession, arrayName: String): List<PlaybackProgress> {
        val json = readJson(session)
        return loadProgressArray(json, arrayName)
    }

    /**
     * Entries with a blank itemId are skipped, and negative positions or durations are clamped to
     * 0.
     */
    private fun loadProgressArray(json: JSONObject, arrayName: String): List<PlaybackProgress> {
        val array = json.optJSONArray(arrayName) ?: return emptyList()
        val items = mutableListOf<PlaybackProgress>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val itemId = item.optString("itemId").takeIf { it.isNotBlank() } ?: continue
            items.add(
                PlaybackProgress(
                    itemId = itemId,
                    seriesId = item.optNullableString("seriesId"),
                    positionMs = item.optLong("positionMs", 0L).coerceAtLeast(0L),
                    durationMs = item.optLong("durationMs", 0L).coerceAtLeast(0L),
                    watched = item.optBoolean("watched", false),
                    updatedAtMs = item.optLong("updatedAtMs", 0L),
                )
            )
        }
        return items
    }

    /**
     * The Throwable catch also covers a parse error from malformed JSON. A clean read of the
     * remembered file clears the mark, so a file repaired by hand is later replaced normally.
     */
    internal fun readJson(session: XtreamSession): JSONObject {
        val file = stateFile(session)
        // A missing, unreadable or malformed file reads as an empty object. An unreadable or
        // malformed one is remembered, so the next write sets it aside instead of replacing it.
        return try {
            (if (!Files.isRegularFile(file)) JSONObject()
            else JSONObject(Files.readString(file, StandardCharsets.UTF_8))).also { if (unreadableFile == file) unreadableFile = null }
        } catch (_: Throwable) {
            unreadableFile = file
            JSONObject()
        }
    }

    /**
     * The JSON is written to a ".tmp" sibling and then moved over the file. An atomic move is
     * tried first, with a plain replacing move if the filesystem refuses it. Any failure abandons
     * the write silently. If moving the unreadable file aside fails, the mark stays set, so the
     * next write tries again.
     */
    internal fun writeJson(session: XtreamSession, json: JSONObject) {
        try {
            val file = stateFile(session)
            Files.createDirectories(file.parent)
            // The file that a read could not take in is kept beside it; if it cannot be moved,
            // nothing is written over it.
            if (file == unreadableFile) {
                // REPLACE_EXISTING means an earlier ".unreadable" copy is overwritten.
                Files.move(file, file.resolveSibling(file.fileName.toString() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING)
                unreadableFile = null
            }
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8)
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: Throwable) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (_: Throwable) {
            // Persistence failures are ignored.
        }
    }

    private fun stateFile(session: XtreamSession): Path =
        stateRoot().resolve("iptv_${accountHash(session)}.json")

    /**
     * With APPDATA set, state lives under APPDATA/BelvaLin/Desktop/state. Otherwise it lives under
     * the home directory in .belvalin-desktop/state.
     */
    private fun stateRoot(): Path {
        val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        return if (appData != null) Paths.get(appData, "BelvaLin", "Desktop", "state")
        else Paths.get(System.getProperty("user.home"), ".belvalin-desktop", "state")
    }

    private fun accountHash(session: XtreamSession): String {
        val source = session.serverUrl.trim().trimEnd('/').lowercase() + "|" + session.username.trim().lowercase()
        val bytes = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character name.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * A missing key, a JSON null and a blank string all read as null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * Null is stored as JSON null, so the key stays present in the file.
     */
    private fun JSONObject.putNullable(name: String, value: String?): JSONObject =
        if (value == null) put(name, JSONObject.NULL) else put(name, value)

    data class PlaybackProgress(
        val itemId: String,
        val seriesId: String? = null,
        val positionMs: Long,
        val durationMs: Long,
        val watched: Boolean,
        val updatedAtMs: Long,
    ) {
        // Uses the same ten-second floor that saveProgress needs before it stores an unfinished
        // entry.
        val resumable: Boolean get() = !watched && positionMs >= 10_000L
        // For example, 1_800_000 of 3_600_000 gives 0.5. A zero duration gives 0, and a position
        // past the duration is capped at 1.
        val fraction: Float get() = if (durationMs > 0L) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
    }
}
