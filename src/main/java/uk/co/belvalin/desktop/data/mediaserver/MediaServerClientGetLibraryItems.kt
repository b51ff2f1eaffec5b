package uk.co.belvalin.desktop.data.mediaserver

/** Loads the items within [library]. */
suspend fun MediaServerProvider.fetchLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = getLibraryItems(session, library)
