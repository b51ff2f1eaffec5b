/*
 * Holds a session and series id and, when invoked with a provider, returns that provider's
 * getSeasons Result directly.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class GetSeasonsLambda(
    private val session: MediaServerSession,
    private val seriesId: String,
) : suspend (MediaServerProvider) -> Result<List<MediaServerSeason>> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.getSeasons(session, seriesId)
}
