package uk.co.belvalin.desktop.data.mediaserver

/** Loads the items within [collection]. */
suspend fun MediaServerProvider.fetchCollectionItems(
    session: MediaServerSession,
    collection: MediaServerCollection,
): Result<List<MediaServerMediaItem>> = getCollectionItems(session, collection)
