package uk.co.belvalin.desktop.data.mediaserver

/**
 * Loads the collections for [session].
 */
suspend fun MediaServerProvider.fetchCollections(
    session: MediaServerSession,
): Result<List<MediaServerCollection>> = getCollections(session)
