/*
 * Stores a session, item id and play session id, and passes all three, in that order, to the
 * invoked provider's resolvePlaybackSource, returning its Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class ResolvePlaybackSourceLambda(
    private val session: MediaServerSession,
    private val itemId: String,
    private val playSessionId: String,
) : suspend (MediaServerProvider) -> Result<MediaServerPlaybackSource> {
    override suspend fun invoke(provider: MediaServerProvider) =
        provider.resolvePlaybackSource(session, itemId, playSessionId)
}
