/*
 * Lists home destinations, each with a display name and a BelvaLinHomeSource. Three belong to IPTV
 * and three to MEDIA_SERVER, so filtering by source splits them evenly.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinHomeDestination(val displayName: String, val source: BelvaLinHomeSource) {
    LIVE_TV("Live TV", BelvaLinHomeSource.IPTV),
    MOVIES("Movies", BelvaLinHomeSource.IPTV),
    SERIES("Series", BelvaLinHomeSource.IPTV),
    MEDIA_SERVER_LIBRARIES("Libraries", BelvaLinHomeSource.MEDIA_SERVER),
    MEDIA_SERVER_COLLECTIONS("Collections", BelvaLinHomeSource.MEDIA_SERVER),
    MEDIA_SERVER_HUB("Media Server", BelvaLinHomeSource.MEDIA_SERVER)
}
