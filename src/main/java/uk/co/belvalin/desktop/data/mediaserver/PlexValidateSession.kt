/*
 * Reports whether a session is a Plex session and the server answers a library sections request;
 * any exception counts as invalid.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlexMediaServerProvider.validateSession(session: MediaServerSession): Boolean =
    withContext(Dispatchers.IO) {
        if (session.provider != MediaServerProviderType.PLEX) {
            return@withContext false
        }
        runCatching {
            executeGet(session, "/library/sections")
            true
        }.getOrDefault(false)
    }
