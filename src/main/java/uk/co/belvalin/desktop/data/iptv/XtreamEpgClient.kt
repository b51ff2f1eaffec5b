/*
 * Fetches programme guide listings for one stream from an Xtream-style player API and turns the
 * reply into a sorted list of programmes. The public calls pass through getEpg, which builds the
 * query URL, sends it on the IO dispatcher with the shared client, reads the body up to a byte cap
 * and hands the text to parse. parse accepts either a bare array or an object wrapping the
 * listings, reads times from epoch fields or local date strings, and decodes titles and
 * descriptions that look like Base64. Every failure, including an oversized body, comes back as
 * Result.failure rather than being thrown.
 */
package uk.co.belvalin.desktop.data.iptv

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object XtreamEpgClient {

    /**
     * One client serves every request, so its 15-second connect timeout and redirect policy apply
     * to both guide calls.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Asks the server for at most limit entries, 96 unless the caller passes another value.
     */
    suspend fun getShortEpg(
        session: XtreamSession,
        streamId: String,
        limit: Int = 96,
    ): Result<List<XtreamEpgProgramme>> = getEpg(session, streamId, "get_short_epg", limit)

    /**
     * Passes no limit, so the query carries no limit parameter and the server decides how much to
     * return.
     */
    suspend fun getFullEpg(
        session: XtreamSession,
        streamId: String,
    ): Result<List<XtreamEpgProgramme>> = getEpg(session, streamId, "get_simple_data_table", null)

    private suspend fun getEpg(
        session: XtreamSession,
        streamId: String,
        action: String,
        limit: Int?,
    ): Result<List<XtreamEpgProgramme>> = withContext(Dispatchers.IO) {
        try {
            // Trailing slashes are stripped so the path joins as ".../player_api.php" without a
            // double slash.
            val base = session.serverUrl.trim().trimEnd('/')
            val params = linkedMapOf(
                "username" to session.username,
                "password" to session.password,
                "action" to action,
                "stream_id" to streamId,
            )
            // The parameter map keeps insertion order, so limit is always appended last.
            if (limit != null) params["limit"] = limit.toString()
            // Keys and values are percent-encoded separately, so credentials containing & or =
            // cannot break the query.
            val query = params.entries.joinToString("&") { (key, value) ->
                encode(key) + "=" + encode(value)
            }
            val request = HttpRequest.newBuilder(URI.create("$base/player_api.php?$query"))
                .timeout(Duration.ofSeconds(25))
                .header("User-Agent", "BelvaLin-Desktop/0.3.0-beta")
                .GET()
                .build()
            // The full table may be up to 8 MiB and the short listing up to 4 MiB.
            val maxBytes = if (action == "get_simple_data_table") 8L * 1024L * 1024L else 4L * 1024L * 1024L
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // The stream is closed before error() throws, and the catch below turns that exception
            // into a failed Result.
            if (response.statusCode() !in 200..299) {
                response.body().close()
                error("EPG request returned HTTP ${response.statusCode()}.")
            }
            val body = response.body().use { readLimitedText(it, maxBytes) }
            if (body.isBlank()) error("EPG request returned an empty response.")
            Result.success(parse(body))
        } catch (outOfMemory: OutOfMemoryError) {
            Result.failure(IllegalStateException("The provider EPG response exceeded BelvaLin Desktop's safe memory allowance."))
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    internal fun readLimitedText(input: InputStream, maxBytes: Long): String {
        // The buffer starts at 512 KiB at most and grows as needed. A body of exactly maxBytes is
        // accepted, and one more byte throws.
        val output = ByteArrayOutputStream(minOf(maxBytes, 512L * 1024L).toInt())
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read.toLong()
            if (total > maxBytes) error("The provider EPG response was larger than BelvaLin's safe in-memory limit.")
            output.write(buffer, 0, read)
        }
        return output.toString(StandardCharsets.UTF_8)
    }

    internal fun parse(raw: String): List<XtreamEpgProgramme> {
        // The byte-order mark can only be seen once outer whitespace is trimmed.
        val text = raw.trim().removePrefix("\uFEFF").trim()
        val listings = when {
            text.startsWith("[") -> JSONArray(text)
            // The first array found wins, in the order epg_listings, data, data.epg_listings,
            // listings. Anything else yields an empty result.
            text.startsWith("{") -> JSONObject(text).let { root ->
                root.optJSONArray("epg_listings")
                    ?: root.optJSONArray("data")
                    ?: root.optJSONObject("data")?.optJSONArray("epg_listings")
                    ?: root.optJSONArray("listings")
                    ?: JSONArray()
            }
            else -> JSONArray()
        }
        val programmes = ArrayList<XtreamEpgProgramme>()
        for (index in 0 until listings.length()) {
            // Entries without a usable start or end time are dropped, as are entries that are not
            // objects.
            val item = listings.optJSONObject(index) ?: continue
            val start = item.readEpoch("start_timestamp")
                ?: parseDate(item.optString("start"))
                ?: continue
            val end = item.readEpoch("stop_timestamp")
                ?: item.readEpoch("end_timestamp")
                ?: parseDate(item.optString("end"))
                ?: continue
            // Programmes whose end is not after their start are also skipped.
            if (end <= start) continue
            programmes.add(
                XtreamEpgProgramme(
                    title = decodeMaybeBase64(item.optString("title")).ifBlank { "Programme" },
                    description = decodeMaybeBase64(item.optString("description")),
                    startEpochSeconds = start,
                    endEpochSeconds = end,
                ),
            )
        }
        // Only the first programme with the same start, end and title is kept, and it is then
        // ordered by start time.
        return programmes
            .distinctBy { "${it.startEpochSeconds}|${it.endEpochSeconds}|${it.title}" }
            .sortedBy { it.startEpochSeconds }
    }

    private fun JSONObject.readEpoch(key: String): Long? {
        val raw = when (val value = opt(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        } ?: return null
        // Values this large are millisecond timestamps; convert them to seconds.
        return if (raw > 10_000_000_000L) raw / 1000L else raw
    }

    /**
     * The date string is read in the machine's own time zone. Blank or malformed text returns
     * null.
     */
    private fun parseDate(raw: String): Long? = runCatching {
        LocalDateTime.parse(raw.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(ZoneId.systemDefault())
            .toEpochSecond()
    }.getOrNull()

    private fun decodeMaybeBase64(raw: String): String {
        val value = raw.trim()
        // Text shorter than 8 characters, or containing characters outside the Base64 alphabets,
        // is returned unchanged.
        if (value.length < 8 || !value.matches(Regex("^[A-Za-z0-9+/=_-]+$"))) return value
        val bytes = runCatching { Base64.getDecoder().decode(value) }
            .recoverCatching { Base64.getUrlDecoder().decode(value) }
            .getOrNull() ?: return value
        val decoded = bytes.toString(Charsets.UTF_8).trim()
        // A decode that gives blank text or invalid UTF-8 (a replacement character) is treated as
        // plain text.
        if (decoded.isBlank() || decoded.contains('\uFFFD')) return value
        val printable = decoded.count { it.isISOControl().not() || it == '\n' || it == '\r' || it == '\t' }
        // If fewer than 90% of characters are printable, the original is kept. For example, 9
        // printable out of 10 gives 0.9, which passes.
        return if (printable.toDouble() / decoded.length.coerceAtLeast(1) < 0.9) value else decoded
    }

    /**
     * URLEncoder writes spaces as "+", so they are rewritten to %20.
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
}
