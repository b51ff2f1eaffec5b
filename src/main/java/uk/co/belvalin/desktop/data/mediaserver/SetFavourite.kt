/*
 * Adds or removes a favourite mark on one item for the session's user, using POST or DELETE on the
 * same FavoriteItems path, and returns the outcome as a Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.net.http.HttpRequest

internal fun setFavourite(
    session: MediaServerSession,
    itemId: String,
    favourite: Boolean,
): Result<Unit> = runCatching {
    val request = (
        if (favourite) {
            JellyfinMediaServerProvider.authenticatedRequestBuilder(
                session,
                JellyfinMediaServerProvider.uri(session.serverUrl, listOf("Users", session.userId, "FavoriteItems", itemId)),
            ).POST(HttpRequest.BodyPublishers.noBody())
        } else {
            JellyfinMediaServerProvider.authenticatedRequestBuilder(
                session,
                JellyfinMediaServerProvider.uri(session.serverUrl, listOf("Users", session.userId, "FavoriteItems", itemId)),
            ).DELETE()
        }
        ).build()
    val response = JellyfinMediaServerProvider.send(request)
    // An exception from building the request, sending it or this check is caught by runCatching
    // and returned as a failed Result, labelled here with the add or remove operation name.
    JellyfinMediaServerProvider.requireSuccess(
        response,
        if (favourite) "add favourite" else "remove favourite",
    )
}
