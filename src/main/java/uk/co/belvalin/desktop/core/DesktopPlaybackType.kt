/*
 * Kinds of content a desktop playback session can carry, including media-server items.
 */
package uk.co.belvalin.desktop.core

enum class DesktopPlaybackType {
    LIVE_TV,
    MOVIE,
    EPISODE,
    MEDIA_SERVER,
}
