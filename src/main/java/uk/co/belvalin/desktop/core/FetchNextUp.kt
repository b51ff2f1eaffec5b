/*
 * Fetches next-up media items for the session from MediaServerClient, passing the fixed argument
 * 80, and returning its Result.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchNextUp(session: MediaServerSession): Result<List<MediaServerMediaItem>> =
    MediaServerClient.getNextUp(session, 80)
