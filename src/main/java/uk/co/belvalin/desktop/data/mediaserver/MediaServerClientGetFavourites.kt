package uk.co.belvalin.desktop.data.mediaserver

/**
 * Loads the user's favourited items, passing [limit] on to the provider.
 */
suspend fun MediaServerProvider.fetchFavourites(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = getFavourites(session, limit)
