/*
 * Adds an item to the session user's Emby favourites with a POST to its FavoriteItems path, or
 * removes it with a DELETE. runCatching returns any thrown error, including an unsuccessful
 * status, as a failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import okhttp3.RequestBody.Companion.toRequestBody

@PublishedApi
internal suspend fun setEmbyFavourite(
    session: MediaServerSession,
    itemId: String,
    favourite: Boolean,
): Result<Unit> = runCatching {
    EmbyMediaServerProvider.requireEmbySession(session)
    val endpoint = EmbyMediaServerProvider.buildApiUrl(
        session.serverUrl,
        listOf("Users", session.userId, "FavoriteItems", itemId),
    )
    val request = EmbyMediaServerProvider.authenticatedRequestBuilder(session, endpoint.toString())
        .let { if (favourite) it.post("".toRequestBody()) else it.delete() }
        .build()
    EmbyMediaServerProvider.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception(
            EmbyMediaServerProvider.embyHttpMessage(
                if (favourite) "add favourite" else "remove favourite",
                response.code,
            ),
        )
    }
}
