/*
 * Lists the episodes of one season of a series from Emby, ordered by IndexNumber. It checks the
 * session, makes an authenticated GET, and hands the body to parseEpisodesResponse. Any thrown
 * error comes back as Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EmbyMediaServerProvider.getEpisodes(
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)

        // The series id goes into the path, while the user and season ids are sent as query
        // parameters.
        val url = buildApiUrl(
            session.serverUrl,
            listOf(
                "Shows",
                seriesId,
                "Episodes",
            ),
            linkedMapOf(
                "UserId" to session.userId,
                "SeasonId" to seasonId,
                "Fields" to "Overview,Genres,PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "SortBy" to "IndexNumber",
                "SortOrder" to "Ascending",
            ),
        )

        val response = executeAuthenticatedGet(session, url)

        // Only a 2xx reply reaches the parser; any other code becomes an exception with
        // embyHttpMessage text.
        if (response.code !in 200..299) {
            throw Exception(
                embyHttpMessage(
                    operation = "load episodes",
                    responseCode = response.code,
                ),
            )
        }

        // If parseEpisodesResponse throws, the catch below turns that into a failure too.
        Result.success(parseEpisodesResponse(response.body))
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
