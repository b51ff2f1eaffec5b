package uk.co.belvalin.desktop.data.mediaserver

/** Loads the server's libraries for [session]. */
suspend fun MediaServerProvider.fetchLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = getLibraries(session)
