/*
 * Fetches continue-watching resume items for the session from MediaServerClient with the fixed
 * argument 40, returning its Result as is.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchContinueWatching(session: MediaServerSession): Result<List<MediaServerResumeItem>> =
    MediaServerClient.getContinueWatching(session, 40)
