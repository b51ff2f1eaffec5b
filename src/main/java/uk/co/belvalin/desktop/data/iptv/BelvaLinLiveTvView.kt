/*
 * Two choices; DEFAULT is the value that opens the channel list.
 */
package uk.co.belvalin.desktop.data.iptv

/** How the Live TV section opens: the channel list, or the TV guide. */
enum class BelvaLinLiveTvView {
    DEFAULT,
    TV_GUIDE
}
