/*
 * Distinguishes the two kinds of PlayerTrack: audio and subtitle.
 */
package uk.co.belvalin.desktop.player

enum class PlayerTrackType {
    AUDIO,
    SUBTITLE,
}
