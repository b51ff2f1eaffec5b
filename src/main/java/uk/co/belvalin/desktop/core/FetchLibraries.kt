/*
 * Fetches the session's libraries with one direct call to MediaServerClient and hands back that
 * call's Result unchanged.
 */
package uk.co.belvalin.desktop.core

import kotlin.Result

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

internal suspend fun fetchLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> =
    MediaServerClient.getLibraries(session)
