/*
 * Fetches recently added media items for the session from MediaServerClient with the fixed
 * argument 80, returning its Result unchanged.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchRecentlyAdded(session: MediaServerSession): Result<List<MediaServerMediaItem>> =
    MediaServerClient.getRecentlyAdded(session, 80)
