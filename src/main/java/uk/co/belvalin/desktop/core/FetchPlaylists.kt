/*
 * Fetches the session's playlists through a single MediaServerClient call and returns that call's
 * Result to the caller unchanged.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchPlaylists(session: MediaServerSession): Result<List<MediaServerPlaylist>> =
    MediaServerClient.getPlaylists(session)
