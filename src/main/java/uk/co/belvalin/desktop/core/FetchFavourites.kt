/*
 * Fetches the session's favourite media items from MediaServerClient with the fixed argument 200,
 * returning the client's Result without change.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchFavourites(session: MediaServerSession): Result<List<MediaServerMediaItem>> =
    MediaServerClient.getFavourites(session, 200)
