/*
 * Captures a session and item limit, then passes both to the given provider's getRecentlyAdded and
 * returns its Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class GetRecentlyAddedLambda(
    private val session: MediaServerSession,
    private val limit: Int,
) : suspend (MediaServerProvider) -> Result<List<MediaServerMediaItem>> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.getRecentlyAdded(session, limit)
}
