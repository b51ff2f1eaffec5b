/*
 * Lists the supported server kinds, each with a display name.
 */
package uk.co.belvalin.desktop.data.mediaserver

enum class MediaServerProviderType(val displayName: String) {
    JELLYFIN("Jellyfin"),
    EMBY("Emby"),
    PLEX("Plex"),
}
