/*
 * Six destinations; every value but LAST_USED names a fixed section.
 */
package uk.co.belvalin.desktop.data.iptv

/** The section opened at startup; LAST_USED reopens the last section used. */
enum class BelvaLinStartupDestination {
    HOME,
    LAST_USED,
    LIVE_TV,
    MOVIES,
    SERIES,
    MEDIA_SERVER
}
