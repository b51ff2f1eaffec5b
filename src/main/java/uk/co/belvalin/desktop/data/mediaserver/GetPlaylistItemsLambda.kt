/*
 * Captures a session and playlist so that invoking it with any provider returns that provider's
 * getPlaylistItems Result unchanged.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class GetPlaylistItemsLambda(
    private val session: MediaServerSession,
    private val playlist: MediaServerPlaylist,
) : suspend (MediaServerProvider) -> Result<List<MediaServerMediaItem>> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.getPlaylistItems(session, playlist)
}
