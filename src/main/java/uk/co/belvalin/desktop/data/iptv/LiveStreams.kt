package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun XtreamClient.getLiveStreams(
    session: XtreamSession,
    categoryId: String?,
): Result<List<XtreamStream>> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = execute(
            apiUri(session, actionParameters("get_live_streams", categoryId)),
            "Live TV channels",
        )
        val streams = parseArrayPayload(payload, arrayOf("live_streams", "streams", "channels"))
        buildList {
            for (index in 0 until streams.length()) {
                val stream = streams.optJSONObject(index) ?: continue
                // Channels without a readable id or a name are dropped; the rest keep their order
                // from the response.
                val id = readId(stream, "stream_id") ?: continue
                val name = cleanString(stream.optString("name")) ?: continue
                add(
                    XtreamStream(
                        id = id,
                        name = name,
                        logoUrl = cleanString(stream.optString("stream_icon")),
                        categoryId = cleanString(stream.optString("category_id")) ?: categoryId.orEmpty(),
                        epgChannelId = cleanString(stream.optString("epg_channel_id")),
                        containerExtension = cleanString(stream.optString("container_extension")),
                    ),
                )
            }
        }
    }
}
