/*
 * Downloads an Xtream server's XMLTV guide and builds a per-channel list of programmes, limited to
 * a requested set of channel ids. load builds the xmltv.php URL from the session credentials and
 * sends it on the shared HttpClient on the IO dispatcher. It streams a successful body into parse
 * and wraps any failure in a Result. parse reads the XML with a streaming StAX reader, keeps the
 * current programme's state in local variables that are reset at each closing programme tag, and
 * filters by channel and by time window. parseXmlTvTime turns XMLTV timestamps into epoch seconds.
 */
package uk.co.belvalin.desktop.data.iptv

import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object XtreamXmlTvClient {
    suspend fun load(
        session: XtreamSession,
        wantedChannelIds: Set<String>,
    ): Result<Map<String, List<XtreamEpgProgramme>>> = withContext(Dispatchers.IO) {
        runCatching {
            // An empty request returns an empty map without making any network call.
            if (wantedChannelIds.isEmpty()) return@runCatching emptyMap()
            val base = session.serverUrl.trim().trimEnd('/')
            val query = buildString {
                append("username=").append(encode(session.username))
                append("&password=").append(encode(session.password))
            }
            val request = HttpRequest.newBuilder(URI.create("$base/xmltv.php?$query"))
                .timeout(Duration.ofSeconds(90))
                .header("User-Agent", "BelvaLin-Desktop/0.3.0-beta")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // The body is closed before error() throws, and runCatching turns that exception into
            // a failed Result.
            if (response.statusCode() !in 200..299) {
                response.body().close()
                error("XMLTV request returned HTTP ${response.statusCode()}.")
            }
            // use closes the stream even when parse throws partway through.
            response.body().use { parse(it, wantedChannelIds, session.account.serverTimezone) }
        }
    }

    /**
     * One client is shared by every call; its 15-second connect timeout is separate from the
     * 90-second per-request timeout.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private fun parse(
        input: InputStream,
        wantedChannelIds: Set<String>,
        serverTimezone: String?,
    ): Map<String, List<XtreamEpgProgramme>> {
        // Disable DTDs and external entities where the parser supports it.
        val factory = XMLInputFactory.newFactory().apply {
            // Each property is set inside runCatching because an implementation that does not
            // recognise a property throws IllegalArgumentException, which would otherwise abort
            // parsing.
            runCatching { setProperty(XMLInputFactory.SUPPORT_DTD, false) }
            runCatching { setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false) }
        }
        val reader = factory.createXMLStreamReader(input)
        val result = LinkedHashMap<String, MutableList<XtreamEpgProgramme>>()
        // The lowercased copy lets channel attributes match regardless of case.
        val wanted = wantedChannelIds.mapTo(HashSet(), String::lowercase)
        // Only keep programmes overlapping the window from 6 hours ago to 48 hours ahead.
        val now = System.currentTimeMillis() / 1_000L
        // For example, with now = 100000, programmes must end after 78400 and start before 272800.
        val minEnd = now - 6 * 60 * 60L
        val maxStart = now + 48 * 60 * 60L

        var channelId: String? = null
        var start: Long? = null
        var end: Long? = null
        var title = ""
        var description = ""
        var includeProgramme = false

        try {
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (reader.localName) {
                        "programme" -> {
                            channelId = reader.getAttributeValue(null, "channel")?.trim()
                            // The exact id is tried first, then its lowercase form against the
                            // lowercased set.
                            includeProgramme = channelId != null && (
                                wantedChannelIds.contains(channelId) ||
                                    wanted.contains(channelId.lowercase())
                                )
                            if (includeProgramme) {
                                start = parseXmlTvTime(reader.getAttributeValue(null, "start"), serverTimezone)
                                end = parseXmlTvTime(reader.getAttributeValue(null, "stop"), serverTimezone)
                                title = ""
                                description = ""
                            }
                        }
                        "title" -> if (includeProgramme) title = reader.elementText?.trim().orEmpty()
                        "desc" -> if (includeProgramme) description = reader.elementText?.trim().orEmpty()
                    }
                    XMLStreamConstants.END_ELEMENT -> if (reader.localName == "programme") {
                        val id = channelId
                        val programmeStart = start
                        val programmeEnd = end
                        // A programme whose end is not after its start is dropped, so start 1000
                        // with end 1000 is skipped. Any programme with an unparseable time is also
                        // dropped.
                        if (includeProgramme && id != null && programmeStart != null && programmeEnd != null &&
                            programmeEnd > programmeStart && programmeEnd > minEnd && programmeStart < maxStart
                        ) {
                            // Programmes are grouped under the channel id as written in the feed,
                            // not its lowercase form.
                            result.getOrPut(id) { mutableListOf() } += XtreamEpgProgramme(
                                title = title.ifBlank { "Programme" },
                                description = description,
                                startEpochSeconds = programmeStart,
                                endEpochSeconds = programmeEnd,
                            )
                        }
                        // All state is cleared so values cannot carry into the next programme.
                        channelId = null
                        start = null
                        end = null
                        title = ""
                        description = ""
                        includeProgramme = false
                    }
                }
            }
        } finally {
            runCatching { reader.close() }
        }

        // Entries with the same start, end and title keep only the first occurrence, then each
        // list is sorted by start time.
        return result.mapValues { (_, programmes) ->
            programmes.distinctBy { "${it.startEpochSeconds}|${it.endEpochSeconds}|${it.title}" }
                .sortedBy(XtreamEpgProgramme::startEpochSeconds)
        }
    }

    private fun parseXmlTvTime(value: String?, serverTimezone: String?): Long? {
        val clean = value?.trim()?.takeIf(String::isNotBlank) ?: return null
        // Fourteen leading digits are required, with an optional offset or Z after optional
        // whitespace; any trailing text is ignored.
        val match = Regex("^(\\d{14})(?:\\s*([+-]\\d{4}|Z))?").find(clean) ?: return null
        val local = match.groupValues[1]
        // When no offset is present, the unmatched group yields an empty string and the last
        // branch is taken.
        val zone = match.groupValues.getOrNull(2).orEmpty()
        val dateTime = runCatching {
            LocalDateTime.parse(local, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }.getOrNull() ?: return null
        return when {
            zone == "Z" -> dateTime.toEpochSecond(ZoneOffset.UTC)
            // "+0530" is rewritten as "+05:30" for ZoneOffset.of; an out-of-range offset gives
            // null.
            zone.matches(Regex("[+-]\\d{4}")) ->
                runCatching { OffsetDateTime.of(dateTime, ZoneOffset.of(zone.take(3) + ":" + zone.drop(3))).toEpochSecond() }.getOrNull()
            else -> {
                // No offset given: fall back to the server's timezone, then the system default.
                val zoneId = serverTimezone?.takeIf(String::isNotBlank)
                    ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                    ?: ZoneId.systemDefault()
                // An invalid server timezone id also falls back to the system default.
                dateTime.atZone(zoneId).toEpochSecond()
            }
        }
    }

    /**
     * URLEncoder encodes spaces as "+", and a literal "+" as "%2B", so this replacement changes
     * only spaces into "%20".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
}
