/*
 * Fetches the session's collections by delegating straight to MediaServerClient, passing its
 * Result through unchanged so callers handle any failure.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
    MediaServerClient.getCollections(session)
