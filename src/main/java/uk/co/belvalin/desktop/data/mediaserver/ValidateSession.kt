/*
 * Checks that a stored session belongs to this provider and that the server still accepts it, by
 * fetching the session's user record.
 */
package uk.co.belvalin.desktop.data.mediaserver

internal fun validateSession(session: MediaServerSession): Boolean {
    if (session.provider != JellyfinMediaServerProvider.type) {
        return false
    }
    return runCatching {
        val response = JellyfinMediaServerProvider.authenticatedGet(
            session,
            JellyfinMediaServerProvider.uri(session.serverUrl, listOf("Users", session.userId)),
        )
        // Any exception, such as a network failure, gives false instead of propagating.
        response.statusCode() in 200..299
    }.getOrDefault(false)
}
