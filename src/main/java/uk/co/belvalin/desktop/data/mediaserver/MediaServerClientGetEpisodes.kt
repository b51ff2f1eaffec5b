package uk.co.belvalin.desktop.data.mediaserver

/**
 * Loads the episodes of [seriesId] for [seasonId].
 */
suspend fun MediaServerProvider.fetchEpisodes(
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = getEpisodes(session, seriesId, seasonId)
