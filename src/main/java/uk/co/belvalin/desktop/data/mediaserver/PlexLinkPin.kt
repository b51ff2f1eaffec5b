/*
 * Holds a link PIN: numeric id, code and seconds until it expires.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class PlexLinkPin(
    val id: Long,
    val code: String,
    val expiresInSeconds: Int,
)
