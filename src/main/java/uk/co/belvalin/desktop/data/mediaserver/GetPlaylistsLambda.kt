/*
 * Binds a session so that invoking it with a provider returns that provider's getPlaylists Result
 * as is.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class GetPlaylistsLambda(
    private val session: MediaServerSession,
) : suspend (MediaServerProvider) -> Result<List<MediaServerPlaylist>> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.getPlaylists(session)
}
