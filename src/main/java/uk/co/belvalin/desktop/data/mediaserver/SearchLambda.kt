/*
 * Captures a session and query text and runs that search on whichever provider it is invoked with.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class SearchLambda(
    private val session: MediaServerSession,
    private val query: String,
) : suspend (MediaServerProvider) -> Result<List<MediaServerMediaItem>> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.search(session, query)
}
