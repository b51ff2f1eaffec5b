/*
 * AUTO is the only value, so subtitle behaviour can hold nothing else.
 */
package uk.co.belvalin.desktop.data.iptv

/** When subtitles are shown; AUTO leaves the choice to the stream. */
enum class BelvaLinSubtitleBehaviour {
    AUTO
}
