/*
 * Keeps one IPTV catalogue snapshot per session in a single in-memory slot, backed by a gzip
 * binary file on disk, and rebuilds it from XtreamClient requests when both miss or a refresh is
 * asked for. Getters check memory and disk without locking and rebuild under contentMutex only on
 * a miss; refresh and refreshIfNeeded use the same locked rebuild. A rebuild keeps the previous
 * section when a request fails, loads per category when an all-items request yields nothing, and
 * synthesises categories when none are sent. The new snapshot goes to memory first, then to disk
 * via a temporary file.
 */
package uk.co.belvalin.desktop.data.iptv

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * IPTV catalogue of live TV, movies and series, kept in memory and cached on disk per session.
 */
object XtreamContentRepository {

    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms. A snapshot whose age reaches this value
     * is reported as needing a refresh.
     */
    const val REFRESH_INTERVAL_MS: Long = 12L * 60L * 60L * 1000L

    /**
     * Serialises every rebuild, so refresh and a getter that misses both caches never call the
     * provider at the same time; the first cache checks of callers happen outside it.
     */
    private val contentMutex = Mutex()
    @Volatile private var memorySnapshot: Snapshot? = null

    /**
     * Counts derived from a Snapshot by toStatus, so callers can report catalogue size and age
     * without holding the lists.
     */
    data class ContentStatus(
        val loadedAtMillis: Long,
        val liveCategoryCount: Int,
        val liveChannelCount: Int,
        val movieCategoryCount: Int,
        val movieCount: Int,
        val seriesCategoryCount: Int,
        val seriesCount: Int,
    ) {
        /**
         * Recomputed from the wall clock on every read. Example: loaded 13 hours ago gives
         * 46,800,000 ms ≥ 43,200,000, so true; a loadedAtMillis later than the current time gives
         * a negative age and false.
         */
        val needsRefresh: Boolean
            get() = System.currentTimeMillis() - loadedAtMillis >= REFRESH_INTERVAL_MS
    }

    /**
     * Serves the cached snapshot while it is younger than REFRESH_INTERVAL_MS, otherwise rebuilds,
     * and turns a failed rebuild into success with the stale status whenever a cached snapshot
     * exists.
     */
    suspend fun refreshIfNeeded(
        session: XtreamSession,
        onProgress: ((String) -> Unit)? = null,
    ): Result<ContentStatus> {
        // Checked without the mutex, so two callers can both find a stale snapshot and both call
        // refresh; the mutex then runs those rebuilds one after the other.
        val current = loadSnapshot(session)
        if (current != null && !current.toStatus().needsRefresh) {
            onProgress?.invoke("IPTV catalogue restored from cache")
            return Result.success(current.toStatus())
        }
        val refreshed = refresh(session, onProgress)
        // A failure is returned as it is only when there was nothing cached to fall back on.
        if (refreshed.isSuccess || current == null) return refreshed

        onProgress?.invoke("Provider refresh failed — using the last cached IPTV catalogue")
        // The returned status keeps the old loadedAtMillis, so needsRefresh stays true and the
        // next call tries the provider again.
        return Result.success(current.toStatus())
    }

    /**
     * Always rebuilds, even when a fresh snapshot is cached, and returns only the counts.
     */
    suspend fun refresh(
        session: XtreamSession,
        onProgress: ((String) -> Unit)? = null,
    ): Result<ContentStatus> = contentMutex.withLock {
        refreshContentLocked(session, onProgress).map { it.toStatus() }
    }

    /**
     * Reads memory or disk only; returns null when neither holds a snapshot for this session and
     * never contacts the provider.
     */
    suspend fun getStatus(session: XtreamSession): ContentStatus? = loadSnapshot(session)?.toStatus()

    suspend fun getLiveCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        getOrCreateSnapshot(session).map { it.liveCategories }

    /**
     * The fallback id belongs to the single synthetic category made by recoverCategories, so
     * selecting that category returns every channel instead of filtering to none.
     */
    suspend fun getLiveStreams(session: XtreamSession, categoryId: String): Result<List<XtreamStream>> =
        getOrCreateSnapshot(session).map {
            if (categoryId == FALLBACK_ALL_LIVE_ID) it.liveStreams else it.liveStreams.filter { stream ->
                stream.categoryId == categoryId
            }
        }

    /** Unfiltered Live TV catalogue. */
    suspend fun getAllLiveStreams(session: XtreamSession): Result<List<XtreamStream>> =
        getOrCreateSnapshot(session).map { it.liveStreams }

    suspend fun getMovieCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        getOrCreateSnapshot(session).map { it.movieCategories }

    suspend fun getMovies(session: XtreamSession, categoryId: String): Result<List<XtreamMovie>> =
        getOrCreateSnapshot(session).map {
            // Same rule as for live channels: the synthetic all-movies id means no filter.
            if (categoryId == FALLBACK_ALL_MOVIES_ID) it.movies else it.movies.filter { movie ->
                movie.categoryId == categoryId
            }
        }

    /** Unfiltered movie catalogue. */
    suspend fun getAllMovies(session: XtreamSession): Result<List<XtreamMovie>> =
        getOrCreateSnapshot(session).map { it.movies }

    suspend fun getSeriesCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        getOrCreateSnapshot(session).map { it.seriesCategories }

    suspend fun getSeries(session: XtreamSession, categoryId: String): Result<List<XtreamSeries>> =
        getOrCreateSnapshot(session).map {
            // Same rule again: the synthetic all-series id returns the whole series list.
            if (categoryId == FALLBACK_ALL_SERIES_ID) it.series else it.series.filter { series ->
                series.categoryId == categoryId
            }
        }

    /** Unfiltered series catalogue. */
    suspend fun getAllSeries(session: XtreamSession): Result<List<XtreamSeries>> =
        getOrCreateSnapshot(session).map { it.series }

    /**
     * Drops only the in-memory slot; the disk file stays, so the next read for the same session
     * reloads it from disk rather than from the provider.
     */
    fun clearMemory() {
        memorySnapshot = null
    }

    /**
     * Double-checked load: the unlocked check keeps cache hits off the mutex, and the locked
     * re-check stops callers queued behind a rebuild from starting a second one.
     */
    private suspend fun getOrCreateSnapshot(session: XtreamSession): Result<Snapshot> {
        loadSnapshot(session)?.let { return Result.success(it) }
        return contentMutex.withLock {
            // Re-check after waiting: another caller may have refreshed the catalogue first.
            loadSnapshot(session)?.let { return@withLock Result.success(it) }
            // Runs without progress reporting, since getters have no callback to pass on.
            refreshContentLocked(session, onProgress = null)
        }
    }

    /**
     * Callers must hold contentMutex. Each section follows the same steps: categories request,
     * all-items request, optional per-category pass, then category recovery. previous supplies
     * per-section defaults, so one failing request does not empty that part of the catalogue.
     */
    private suspend fun refreshContentLocked(
        session: XtreamSession,
        onProgress: ((String) -> Unit)?,
    ): Result<Snapshot> {
        val previous = loadSnapshot(session)
        return try {
            val key = buildSessionKey(session)
            var successfulRequests = 0
            val warnings = mutableListOf<String>()
            // Records a warning on failure and counts a success otherwise, even when the provider
            // returned an empty list; an empty success replaces the previous section rather than
            // falling back to it.
            fun <T> keepStableSection(sectionName: String, result: Result<List<T>>, previousValue: List<T>): List<T> {
                result.onFailure { failure ->
                    warnings += "$sectionName: ${failure.message ?: "provider request failed"}"
                }.onSuccess {
                    successfulRequests++
                }
                return result.getOrDefault(previousValue)
            }

            onProgress?.invoke("Updating Live TV categories…")
            val liveCategoriesResult = XtreamClient.getLiveCategories(session)
            val liveCategories = keepStableSection("Live TV categories", liveCategoriesResult, previous?.liveCategories.orEmpty())

            // Channels are first requested without a category_id; if that fails or returns nothing,
            // each category is loaded separately, and the earlier channels are kept if that yields nothing too.
            onProgress?.invoke("Updating Live TV channels…")
            val allLiveResult = XtreamClient.getLiveStreams(session, categoryId = null)
            val liveStreams = keepStableSection("Live TV channels", allLiveResult, previous?.liveStreams.orEmpty())
            // True when the request failed or succeeded with zero rows; a failure whose fallback
            // kept previous channels still counts as empty here, so the per-category pass is tried
            // anyway.
            val liveStreamsEmpty = allLiveResult.isFailure || allLiveResult.getOrNull()?.isEmpty() == true
            val liveStreamsFromCategories = if (liveCategories.isNotEmpty() && liveStreamsEmpty) {
                // The whole per-category pass counts as one successful request when it yields any
                // channel, however many categories it covered.
                loadCatalogueByCategory(
                    categories = liveCategories,
                    sectionName = "Live TV",
                    onProgress = onProgress,
                    idSelector = { stream -> stream.id },
                    loader = { categoryId -> XtreamClient.getLiveStreams(session, categoryId) },
                ).also { items ->
                    if (items.isNotEmpty()) successfulRequests++
                }
            } else {
                null
            }

            onProgress?.invoke("Updating Movie categories…")
            val movieCategoriesResult = XtreamClient.getMovieCategories(session)
            val movieCategories = keepStableSection("Movie categories", movieCategoriesResult, previous?.movieCategories.orEmpty())
            onProgress?.invoke("Updating Movies…")
            val allMoviesResult = XtreamClient.getMovies(session, categoryId = null)
            val movies = keepStableSection("Movies", allMoviesResult, previous?.movies.orEmpty())
            val moviesEmpty = allMoviesResult.isFailure || allMoviesResult.getOrNull()?.isEmpty() == true
            // Same fallback as for live channels, driven by the movie categories.
            val moviesFromCategories = if (movieCategories.isNotEmpty() && moviesEmpty) {
                loadCatalogueByCategory(
                    categories = movieCategories,
                    sectionName = "Movies",
                    onProgress = onProgress,
                    idSelector = { movie -> movie.id },
                    loader = { categoryId -> XtreamClient.getMovies(session, categoryId) },
                ).also { items ->
                    if (items.isNotEmpty()) successfulRequests++
                }
            } else {
                null
            }

            onProgress?.invoke("Updating Series categories…")
            val seriesCategoriesResult = XtreamClient.getSeriesCategories(session)
            val seriesCategories = keepStableSection("Series categories", seriesCategoriesResult, previous?.seriesCategories.orEmpty())
            onProgress?.invoke("Updating Series…")
            val allSeriesResult = XtreamClient.getSeries(session, categoryId = null)
            val series = keepStableSection("Series", allSeriesResult, previous?.series.orEmpty())
            val seriesEmpty = allSeriesResult.isFailure || allSeriesResult.getOrNull()?.isEmpty() == true
            val seriesFromCategories = if (seriesCategories.isNotEmpty() && seriesEmpty) {
                loadCatalogueByCategory(
                    categories = seriesCategories,
                    sectionName = "Series",
                    onProgress = onProgress,
                    idSelector = { item -> item.id },
                    loader = { categoryId -> XtreamClient.getSeries(session, categoryId) },
                ).also { items ->
                    if (items.isNotEmpty()) successfulRequests++
                }
            } else {
                null
            }

            // A per-category result replaces the section only when it found something; otherwise
            // the all-items result or the kept previous list stands.
            val finalLiveStreams = liveStreamsFromCategories?.takeIf { it.isNotEmpty() } ?: liveStreams
            val finalMovies = moviesFromCategories?.takeIf { it.isNotEmpty() } ?: movies
            val finalSeries = seriesFromCategories?.takeIf { it.isNotEmpty() } ?: series
            // Categories are recovered from the final item lists, so ids from per-category results
            // are used when the provider sent no category list.
            val finalLiveCategories = recoverCategories(liveCategories, finalLiveStreams.asSequence().map { it.categoryId }, finalLiveStreams.isNotEmpty(), FALLBACK_ALL_LIVE_ID, "All Live TV")
            val finalMovieCategories = recoverCategories(movieCategories, finalMovies.asSequence().map { it.categoryId }, finalMovies.isNotEmpty(), FALLBACK_ALL_MOVIES_ID, "All Movies")
            val finalSeriesCategories = recoverCategories(seriesCategories, finalSeries.asSequence().map { it.categoryId }, finalSeries.isNotEmpty(), FALLBACK_ALL_SERIES_ID, "All Series")

            // No request in any section succeeded: the previous snapshot is kept unchanged, with
            // its old loadedAtMillis, and nothing is written to disk.
            if (successfulRequests == 0 && previous != null) {
                memorySnapshot = previous
                return Result.success(previous)
            }
            // With no cache either, the first recorded warning becomes the error message.
            if (successfulRequests == 0) {
                return Result.failure(IllegalStateException(
                    warnings.firstOrNull() ?: "The IPTV provider did not return a usable catalogue."
                ))
            }

            // loadedAtMillis is set only here, so only a rebuild with at least one successful
            // request restarts the refresh interval.
            val snapshot = Snapshot(
                sessionKey = key,
                loadedAtMillis = System.currentTimeMillis(),
                liveCategories = finalLiveCategories,
                liveStreams = finalLiveStreams,
                movieCategories = finalMovieCategories,
                movies = finalMovies,
                seriesCategories = finalSeriesCategories,
                series = finalSeries,
            )

            onProgress?.invoke(
                "Caching ${snapshot.liveStreams.size} channels, " +
                    "${snapshot.movies.size} movies and ${snapshot.series.size} series…",
            )
            // Published before the disk write, so readers see the new catalogue as soon as it is
            // built; the write runs on the IO dispatcher because it blocks on file and gzip work.
            memorySnapshot = snapshot
            withContext(Dispatchers.IO) { writeDiskCache(snapshot) }

            onProgress?.invoke("IPTV content is up to date")
            Result.success(snapshot)
        } catch (_: OutOfMemoryError) {
            // Restores the previous snapshot after running out of memory, so the partly built
            // lists are no longer referenced from the slot.
            memorySnapshot = previous
            Result.failure(IllegalStateException(
                "This IPTV catalogue exceeded the memory available to BelvaLin Desktop. " +
                    "The import was stopped safely and any previous cached catalogue has been kept.",
            ))
        } catch (ce: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // becoming a failed Result; the kotlinx CancellationException is this same Java class.
            throw ce
        } catch (e: Exception) {
            // Any other exception, including one from the cache write, becomes a failed Result.
            Result.failure(e)
        }
    }

    /**
     * Loads each category once and merges the items by id, keeping the first occurrence.
     * Used when the all-items request fails or returns no rows.
     */
    private suspend fun <T> loadCatalogueByCategory(
        categories: List<XtreamCategory>,
        sectionName: String,
        onProgress: ((String) -> Unit)?,
        idSelector: (T) -> String,
        loader: suspend (String) -> Result<List<T>>,
    ): List<T> {
        // LinkedHashMap keeps the order of first appearance, and putIfAbsent keeps the first copy
        // of an item listed in several categories.
        val seen = LinkedHashMap<String, T>()
        categories.forEachIndexed { index, category ->
            if (index == 0 || index % 10 == 0 || index == categories.lastIndex) {
                onProgress?.invoke("Updating $sectionName… ${index + 1}/${categories.size}")
            }
            // A failed category is skipped; it adds no warning and does not stop the loop.
            loader(category.id).getOrNull().orEmpty().forEach { item ->
                seen.putIfAbsent(idSelector(item), item)
            }
        }
        return seen.values.toList()
    }

    /**
     * Returns the provider's categories when there are any; otherwise derives them from the items,
     * and as a last resort offers one synthetic all-items category.
     */
    private fun recoverCategories(
        primary: List<XtreamCategory>,
        itemCategoryIds: Sequence<String>,
        hasItems: Boolean,
        allCategoryId: String,
        allCategoryName: String,
    ): List<XtreamCategory> {
        if (primary.isNotEmpty()) return primary
        // Example: item ids " 5", "5", "" and "7" trim to 5, 5, blank and 7, and become Category 5
        // and Category 7. The sequence stops once 5,000 distinct ids are taken.
        val derived = itemCategoryIds.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(5_000)
            .map { id -> XtreamCategory(id = id, name = "Category $id") }
            .toList()
        if (derived.isNotEmpty()) return derived
        // With no items, primary is returned, which is the empty list at this point.
        return if (hasItems) listOf(XtreamCategory(allCategoryId, allCategoryName)) else primary
    }

    /**
     * Memory first, then disk; a disk hit replaces the memory slot, so switching sessions swaps
     * the single cached snapshot.
     */
    private suspend fun loadSnapshot(session: XtreamSession): Snapshot? {
        val key = buildSessionKey(session)
        memorySnapshot?.takeIf { it.sessionKey == key }?.let { return it }
        return try {
            withContext(Dispatchers.IO) { readDiskCache(key) }
                ?.also { memorySnapshot = it }
        } catch (_: OutOfMemoryError) {
            // A cache too large to load is deleted so later loads do not hit the same
            // OutOfMemoryError; other read errors are handled inside readDiskCache.
            memorySnapshot = null
            withContext(Dispatchers.IO) {
                runCatching { Files.deleteIfExists(cacheFile(key)) }
            }
            null
        }
    }

    private fun Snapshot.toStatus() = ContentStatus(
        loadedAtMillis = loadedAtMillis,
        liveCategoryCount = liveCategories.size,
        liveChannelCount = liveStreams.size,
        movieCategoryCount = movieCategories.size,
        movieCount = movies.size,
        seriesCategoryCount = seriesCategories.size,
        seriesCount = series.size,
    )

    data class Snapshot(
        val sessionKey: String,
        val loadedAtMillis: Long,
        val liveCategories: List<XtreamCategory>,
        val liveStreams: List<XtreamStream>,
        val movieCategories: List<XtreamCategory>,
        val movies: List<XtreamMovie>,
        val seriesCategories: List<XtreamCategory>,
        val series: List<XtreamSeries>,
    )

    /**
     * Uses the LOCALAPPDATA environment variable when set and not blank, otherwise a hidden folder
     * in the user's home directory, and creates the iptv cache folder on every call.
     */
    private fun cacheDirectory(): Path {
        val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        val root = if (localAppData != null) {
            Path.of(localAppData, "BelvaLin")
        } else {
            Path.of(System.getProperty("user.home"), ".belvalin")
        }
        return root.resolve("cache").resolve("iptv").also { Files.createDirectories(it) }
    }

    /**
     * The file name is the 64-character SHA-256 hex of the session key, so the server URL and
     * username appear only inside the file, not in its name.
     */
    internal fun cacheFile(sessionKey: String): Path =
        cacheDirectory().resolve("${sha256(sessionKey)}.bin.gz")

    /**
     * Layout: magic, version, session key, load time, then each section as a count followed by
     * records. readDiskCache must read fields in this exact order; changing it needs a new
     * CACHE_VERSION.
     */
    internal fun writeDiskCache(snapshot: Snapshot) {
        val target = cacheFile(snapshot.sessionKey)
        // Writing to a sibling .tmp file means a crash mid-write leaves the previous cache file
        // intact.
        val temporary = target.resolveSibling("${target.fileName}.tmp")
        try {
            // use closes the gzip stream before the move, which writes the gzip trailer; moving
            // earlier would publish a truncated file.
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(Files.newOutputStream(temporary)))).use { output ->
                output.writeInt(CACHE_MAGIC)
                output.writeInt(CACHE_VERSION)
                output.writeString(snapshot.sessionKey)
                output.writeLong(snapshot.loadedAtMillis)
                output.writeCategories(snapshot.liveCategories)
                output.writeLiveStreams(snapshot.liveStreams)
                output.writeCategories(snapshot.movieCategories)
                output.writeMovies(snapshot.movies)
                output.writeCategories(snapshot.seriesCategories)
                output.writeSeries(snapshot.series)
            }
            runCatching {
                // Atomic move first; if the file system rejects it, a plain replacing move is
                // used.
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.getOrElse {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (t: Throwable) {
            // On any failure the temporary file is removed and the error rethrown to the caller.
            runCatching { Files.deleteIfExists(temporary) }
            throw t
        }
        // After a successful move nothing is normally left; this only clears a stray temporary
        // file.
        runCatching { Files.deleteIfExists(temporary) }
    }

    /**
     * Header or session-key mismatches return null and leave the file in place until the next
     * write replaces it; only an exception while reading deletes it.
     */
    internal fun readDiskCache(sessionKey: String): Snapshot? {
        val file = cacheFile(sessionKey)
        if (!Files.exists(file)) return null
        return try {
            DataInputStream(BufferedInputStream(GZIPInputStream(Files.newInputStream(file)))).use { input ->
                if (input.readInt() != CACHE_MAGIC || input.readInt() != CACHE_VERSION) return null
                val actualSessionKey = input.readString()
                // The stored key must equal the requested one exactly, not just share its hash.
                if (actualSessionKey != sessionKey) return null
                Snapshot(
                    sessionKey = actualSessionKey,
                    loadedAtMillis = input.readLong(),
                    liveCategories = input.readCategories(),
                    liveStreams = input.readLiveStreams(),
                    movieCategories = input.readCategories(),
                    movies = input.readMovies(),
                    seriesCategories = input.readCategories(),
                    series = input.readSeries(),
                )
            }
        } catch (_: Exception) {
            // A corrupt or unreadable cache is deleted and treated as missing.
            runCatching { Files.deleteIfExists(file) }
            null
        }
    }

    private fun DataOutputStream.writeCategories(values: List<XtreamCategory>) {
        // Each list is a count followed by its records; readCount rejects counts outside
        // 0..1,000,000 when reading back.
        writeInt(values.size)
        values.forEach { category ->
            writeString(category.id)
            writeString(category.name)
        }
    }

    private fun DataInputStream.readCategories(): List<XtreamCategory> {
        val count = readCount()
        return List(count) { XtreamCategory(id = readString(), name = readString()) }
    }

    private fun DataOutputStream.writeLiveStreams(values: List<XtreamStream>) {
        writeInt(values.size)
        values.forEach { stream ->
            writeString(stream.id)
            writeString(stream.name)
            // Nullable fields carry a presence flag, so null and an empty string stay distinct.
            writeNullableString(stream.iconUrl)
            writeString(stream.categoryId)
            writeNullableString(stream.epgChannelId)
            writeNullableString(stream.containerExtension)
        }
    }

    private fun DataInputStream.readLiveStreams(): List<XtreamStream> {
        val count = readCount()
        return List(count) {
            XtreamStream(
                id = readString(),
                name = readString(),
                iconUrl = readNullableString(),
                categoryId = readString(),
                epgChannelId = readNullableString(),
                containerExtension = readNullableString(),
            )
        }
    }

    private fun DataOutputStream.writeMovies(values: List<XtreamMovie>) {
        writeInt(values.size)
        values.forEach { movie ->
            writeString(movie.id)
            writeString(movie.name)
            writeNullableString(movie.posterUrl)
            writeString(movie.categoryId)
            writeNullableString(movie.containerExtension)
            writeNullableString(movie.rating)
            writeNullableString(movie.year)
        }
    }

    private fun DataInputStream.readMovies(): List<XtreamMovie> {
        val count = readCount()
        return List(count) {
            XtreamMovie(
                id = readString(),
                name = readString(),
                posterUrl = readNullableString(),
                categoryId = readString(),
                containerExtension = readNullableString(),
                rating = readNullableString(),
                year = readNullableString(),
            )
        }
    }

    private fun DataOutputStream.writeSeries(values: List<XtreamSeries>) {
        writeInt(values.size)
        values.forEach { series ->
            writeString(series.id)
            writeString(series.name)
            writeNullableString(series.coverUrl)
            writeString(series.categoryId)
            writeNullableString(series.plot)
            writeNullableString(series.genre)
            writeNullableString(series.rating)
            writeNullableString(series.releaseDate)
            writeNullableString(series.backdropUrl)
        }
    }

    private fun DataInputStream.readSeries(): List<XtreamSeries> {
        val count = readCount()
        return List(count) {
            XtreamSeries(
                id = readString(),
                name = readString(),
                coverUrl = readNullableString(),
                categoryId = readString(),
                plot = readNullableString(),
                genre = readNullableString(),
                rating = readNullableString(),
                releaseDate = readNullableString(),
                backdropUrl = readNullableString(),
            )
        }
    }

    private fun DataInputStream.readCount(): Int {
        // Bounds the count before List(count) allocates, so a corrupt header fails with an
        // exception that readDiskCache turns into a deleted cache.
        val count = readInt()
        if (count !in 0..1_000_000) error("Invalid IPTV content cache.")
        return count
    }

    private fun DataOutputStream.writeString(value: String) {
        // Length-prefixed UTF-8: the int holds the byte count, not the character count, so "é" is
        // written with length 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        // The limit is 32 × 1024 × 1024 = 33,554,432 bytes, checked before the buffer is
        // allocated.
        if (length !in 0..(32 * 1024 * 1024)) error("Invalid IPTV content cache string.")
        val bytes = ByteArray(length)
        // readFully throws EOFException on a truncated file instead of returning a short string.
        readFully(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeString(value)
    }

    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readString() else null

    private fun buildSessionKey(session: XtreamSession): String =
        session.serverUrl.trim().trimEnd('/').lowercase(Locale.ROOT) + "|" + session.username

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private const val CACHE_MAGIC = 0x4D484943 // "MHIC"
    /**
     * Checked right after the magic; a file with another version is ignored by readDiskCache.
     */
    private const val CACHE_VERSION = 1
    /**
     * Ids given to synthetic all-items categories; the get methods treat them as no filter.
     */
    private const val FALLBACK_ALL_LIVE_ID = "__belvalin_all_live__"
    private const val FALLBACK_ALL_MOVIES_ID = "__belvalin_all_movies__"
    private const val FALLBACK_ALL_SERIES_ID = "__belvalin_all_series__"
}
