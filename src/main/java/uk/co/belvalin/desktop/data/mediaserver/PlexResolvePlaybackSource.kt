package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlexMediaServerProvider.resolvePlaybackSource(
    session: MediaServerSession,
    itemId: String,
    requestedPlaySessionId: String?,
): Result<MediaServerPlaybackSource> = withContext(Dispatchers.IO) {
    // Any failure, including a non-Plex session, is returned as Result.failure rather than thrown.
    runCatching {
        requirePlexSession(session)
        val metadata = executeContainerGet(
            session = session,
            path = "/library/metadata/$itemId",
            queryParameters = mapOf("includeMedia" to "1"),
        )
        // Only the first item, media version and part are read. If any is missing, the part key is
        // blank and playback uses the transcode URL.
        val item = metadata.optJSONArray("Metadata")?.optJSONObject(0)
        val media = item?.optJSONArray("Media")?.optJSONObject(0)
        val part = media?.optJSONArray("Part")?.optJSONObject(0)
        val directPartKey = part?.optString("key")?.trim().orEmpty()

        val videoStream = findVideoStream(part)
        val videoCodec = firstNonBlank(
            media?.optString("videoCodec"),
            videoStream?.optString("codec"),
        )?.trim()?.lowercase()
        val container = firstNonBlank(
            media?.optString("container"),
            part?.optString("container"),
        )?.trim()?.lowercase()
        // Width and height prefer the media entry, while frame rate and bit depth prefer the video
        // stream.
        val videoWidth = positiveInt(media, "width") ?: positiveInt(videoStream, "width")
        val videoHeight = positiveInt(media, "height") ?: positiveInt(videoStream, "height")
        val videoFrameRate = positiveDouble(videoStream, "frameRate")
            ?: plexFrameRate(media?.optString("videoFrameRate"))
        val videoBitDepth = positiveInt(videoStream, "bitDepth") ?: positiveInt(media, "videoBitDepth")
        // Dolby Vision streams are reported under their own capability codec
        val dolbyVisionPresent = positiveInt(videoStream, "DOVIProfile") != null ||
            videoStream?.optBoolean("DOVIPresent", false) == true
        // Dolby Vision replaces the plain codec, so the summary shows DOLBYVISION.
        val capabilityCodec = if (dolbyVisionPresent) "dolbyvision" else videoCodec

        // Only known parts are joined, e.g. "HEVC • MKV • 1920x1080". With none known it reads
        // "Windows mpv".
        val summary = listOfNotNull(
            capabilityCodec?.uppercase(),
            container?.uppercase(),
            videoWidth?.let { width -> videoHeight?.let { height -> "${width}x$height" } },
        ).joinToString(" • ").ifBlank { "Windows mpv" }
        val sourceId = part?.opt("id")?.toString()?.takeIf { it.isNotBlank() }
            ?: media?.opt("id")?.toString()?.takeIf { it.isNotBlank() }
            ?: itemId
        // This is built even for Direct Play so the player always has a transcode fallback.
        val transcodeFallbackUrl = buildUniversalTranscodeUrl(
            session,
            itemId,
            requestedPlaySessionId,
            true,
        )

        if (directPartKey.isNotBlank()) {
            // Absolute part keys keep their own host. Relative ones are joined to the server URL
            // with exactly one slash. Both get the token appended.
            val url = when {
                directPartKey.startsWith("http://", ignoreCase = true) ||
                    directPartKey.startsWith("https://", ignoreCase = true) ->
                    appendToken(directPartKey, session)
                else -> appendToken("${session.serverUrl.trimEnd('/')}/${directPartKey.trimStart('/')}", session)
            }
            MediaServerPlaybackSource(
                streamUrl = url,
                playSessionId = requestedPlaySessionId,
                mediaSourceId = sourceId,
                playbackMethod = "DirectPlay",
                playbackSummary = "$summary • Direct Play",
                fallbackUrl = transcodeFallbackUrl,
                fallbackPlaybackMethod = "Transcode",
            )
        } else {
            MediaServerPlaybackSource(
                streamUrl = transcodeFallbackUrl,
                playSessionId = requestedPlaySessionId,
                mediaSourceId = sourceId,
                playbackMethod = "Transcode",
                playbackSummary = "$summary • Plex video transcode",
            )
        }
    }
}
