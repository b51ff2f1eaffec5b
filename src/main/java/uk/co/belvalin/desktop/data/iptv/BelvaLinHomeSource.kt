/*
 * Names the two sources a BelvaLinHomeDestination can belong to.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinHomeSource {
    IPTV,
    MEDIA_SERVER
}
