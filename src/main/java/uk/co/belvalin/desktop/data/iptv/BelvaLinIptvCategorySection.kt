/*
 * Names the three IPTV content sections, each with a display name.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinIptvCategorySection(val displayName: String) {
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SERIES("Series")
}
