package uk.co.belvalin.desktop.data.mediaserver

/**
 * Loads the "next up" items for [session], passing [limit] on to the provider.
 */
suspend fun MediaServerProvider.fetchNextUp(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerMediaItem>> = getNextUp(session, limit)
