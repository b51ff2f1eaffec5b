/*
 * Loads the seasons of one series for the user on the IO dispatcher and returns them as a Result.
 * It first queries Shows/{seriesId}/Seasons and returns those seasons if any are parsed. When that
 * call gives a non-2xx status or no seasons, a second request lists the Season children of the
 * series under Users/{userId}/Items. Only the second response goes through requireSuccess, so a
 * non-2xx status from the first call just triggers the fallback.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SeasonsLoader(
    private val session: MediaServerSession,
    private val seriesId: String,
) {
    suspend fun load(): Result<List<MediaServerSeason>> = withContext(Dispatchers.IO) {
        runCatching {
            val showsResponse = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Shows", seriesId, "Seasons"),
                    linkedMapOf(
                        "UserId" to session.userId,
                        "Fields" to "Overview",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary"
                    )
                )
            )
            // A non-2xx status counts as no seasons here, so a 404 leads to the fallback request
            // instead of a failure. An exception from the request or from parseSeasons still ends
            // the block with a failed Result.
            val showsSeasons = if (showsResponse.statusCode() in 200..299) {
                JellyfinMediaServerProvider.parseSeasons(showsResponse.body())
            } else {
                emptyList()
            }
            // Returning early skips the second request whenever the first one yields at least one
            // season.
            if (showsSeasons.isNotEmpty()) {
                return@runCatching showsSeasons
            }

            // Fall back to listing the series' Season children when the Seasons endpoint yields nothing.
            val itemsResponse = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    linkedMapOf(
                        "ParentId" to seriesId,
                        "Recursive" to "false",
                        "IncludeItemTypes" to "Season",
                        "Fields" to "Overview",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary"
                    )
                )
            )
            // The status of this request, unlike the first, is checked under the label "load
            // seasons", and its parsed seasons are returned as they are, even when empty.
            JellyfinMediaServerProvider.requireSuccess(itemsResponse, "load seasons")
            JellyfinMediaServerProvider.parseSeasons(itemsResponse.body())
        }
    }
}
