package uk.co.belvalin.desktop.data.mediaserver

/**
 * Loads the "continue watching" items for [session], passing [limit] on to
 * the provider.
 */
suspend fun MediaServerProvider.fetchContinueWatching(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerResumeItem>> = getContinueWatching(session, limit)
