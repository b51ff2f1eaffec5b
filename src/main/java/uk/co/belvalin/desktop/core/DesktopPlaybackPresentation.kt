/*
 * Lists the two ways desktop playback can be presented: preview or player.
 */
package uk.co.belvalin.desktop.core

enum class DesktopPlaybackPresentation {
    PREVIEW,
    PLAYER,
}
