/*
 * Checks a session by fetching its user record. It returns false for a non-Emby session, for an
 * unsuccessful status and for any exception, so it never throws.
 */
package uk.co.belvalin.desktop.data.mediaserver

@PublishedApi
internal suspend fun validateEmbySession(session: MediaServerSession): Boolean {
    if (session.provider != MediaServerProviderType.EMBY) return false
    return try {
        val request = EmbyMediaServerProvider.authenticatedRequestBuilder(
            session,
            "${EmbyMediaServerProvider.apiBase(session.serverUrl)}/Users/${session.userId}",
        ).get().build()
        EmbyMediaServerProvider.client.newCall(request).execute().use { response -> response.isSuccessful }
    } catch (_: Exception) {
        false
    }
}
