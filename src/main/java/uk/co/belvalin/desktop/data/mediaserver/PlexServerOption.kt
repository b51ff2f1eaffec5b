/*
 * Carries one selectable server's identity, URL and token, plus owner, ownership and locality
 * flags.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class PlexServerOption(
    val name: String,
    val machineIdentifier: String,
    val serverUrl: String,
    val accessToken: String,
    val ownerId: String?,
    val owned: Boolean,
    val local: Boolean,
)
