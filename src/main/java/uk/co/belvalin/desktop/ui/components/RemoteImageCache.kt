/*
 * Downloads remote images over HTTP, decodes them into Compose bitmaps and keeps them in a shared
 * in-memory LRU cache. load checks the cache first, then fetches on the IO dispatcher, rejects
 * non-2xx responses and oversized bodies, decodes the bytes and stores the result through put. All
 * map access and the running size estimate are guarded by synchronizing on the map. Any failure
 * yields null instead of an exception.
 */
package uk.co.belvalin.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

internal object RemoteImageCache {
    private const val MAX_ENTRIES = 72
    private const val MAX_DECODED_BYTES = 96L * 1024L * 1024L
    private const val MAX_DOWNLOAD_BYTES = 10L * 1024L * 1024L
    /**
     * An access-order map: each get moves its entry to the end, so iteration starts at the least
     * recently used entry.
     */
    private val memory = LinkedHashMap<String, ImageBitmap>(96, 0.75f, true)
    /**
     * Holds the sum of estimatedBytes over the current entries and is only changed inside put,
     * under the map lock.
     */
    private var estimatedDecodedBytes = 0L
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    fun cached(url: String): ImageBitmap? = synchronized(memory) { memory[url] }

    private fun estimatedBytes(bitmap: ImageBitmap): Long {
        // Assumes four bytes per pixel, so a 1000 by 500 image counts as 2,000,000 bytes, and a
        // zero side counts as 1.
        return bitmap.width.toLong().coerceAtLeast(1L) * bitmap.height.toLong().coerceAtLeast(1L) * 4L
    }

    private fun put(url: String, bitmap: ImageBitmap) {
        synchronized(memory) {
            // Subtracting the replaced bitmap keeps the estimate equal to the sum over the map
            // when a URL is stored again.
            memory.remove(url)?.let { previous ->
                estimatedDecodedBytes -= estimatedBytes(previous)
            }
            memory[url] = bitmap
            estimatedDecodedBytes += estimatedBytes(bitmap)
            // Evict least recently used entries until both the count and size limits hold.
            val iterator = memory.entries.iterator()
            while ((memory.size > MAX_ENTRIES || estimatedDecodedBytes > MAX_DECODED_BYTES) && iterator.hasNext()) {
                val removed = iterator.next()
                estimatedDecodedBytes -= estimatedBytes(removed.value)
                iterator.remove()
            }
        }
    }

    private fun readLimitedBytes(input: InputStream, maximumBytes: Long): ByteArray {
        val buffer = ByteArrayOutputStream(minOf(maximumBytes, 256L * 1024L).toInt())
        val chunk = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            total += read
            // Counting the bytes actually read enforces the limit even when Content-Length is
            // missing or understated.
            if (total > maximumBytes) throw IllegalStateException("Remote artwork exceeded BelvaLin's safe download limit.")
            buffer.write(chunk, 0, read)
        }
        return buffer.toByteArray()
    }

    suspend fun load(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        cached(url)?.let { return@withContext it }
        runCatching {
            val request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "BelvaLin-Desktop/0.3.0-beta")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() !in 200..299) {
                // Closing the body releases the connection without reading it.
                response.body().use { }
                return@runCatching null
            }
            val declaredSize = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
            if (declaredSize > MAX_DOWNLOAD_BYTES) {
                response.body().use { }
                return@runCatching null
            }
            val bytes = response.body().use { readLimitedBytes(it, MAX_DOWNLOAD_BYTES) }
            if (bytes.isEmpty()) return@runCatching null
            bytes.decodeToImageBitmap().also { put(url, it) }
        }.getOrNull()
    }
}
