/*
 * Names the two live stream formats, each with a display name.
 */
package uk.co.belvalin.desktop.data.iptv

enum class LiveStreamFormat(val displayName: String) {
    MPEG_TS("MPEG-TS"),
    HLS("HLS")
}
