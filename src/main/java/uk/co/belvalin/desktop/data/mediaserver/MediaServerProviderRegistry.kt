/*
 * Maps a provider type, or the type stored in a session, to its shared provider object.
 */
package uk.co.belvalin.desktop.data.mediaserver

object MediaServerProviderRegistry {
    /**
     * The when has no else branch, so a new enum constant will not compile until it is mapped
     * here.
     */
    fun providerFor(type: MediaServerProviderType): MediaServerProvider = when (type) {
        MediaServerProviderType.JELLYFIN -> JellyfinMediaServerProvider
        MediaServerProviderType.EMBY -> EmbyMediaServerProvider
        MediaServerProviderType.PLEX -> PlexMediaServerProvider
    }

    fun providerFor(session: MediaServerSession): MediaServerProvider = providerFor(session.provider)
}
