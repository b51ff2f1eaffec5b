/*
 * Names the four kinds of media source, each with a display name.
 */
package uk.co.belvalin.desktop.core

enum class MediaSourceType(val displayName: String) {
    IPTV("IPTV"),
    JELLYFIN("Jellyfin"),
    EMBY("Emby"),
    PLEX("Plex")
}
