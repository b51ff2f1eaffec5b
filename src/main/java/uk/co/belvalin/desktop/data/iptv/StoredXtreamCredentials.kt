/*
 * Holds one saved Xtream login with server, credentials and optional display name.
 */
package uk.co.belvalin.desktop.data.iptv

data class StoredXtreamCredentials(
    val id: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val displayName: String? = null,
)
