/*
 * Holds the credentials and identifiers of a signed-in user on one media server, tagged by
 * provider type.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerSession(
    val provider: MediaServerProviderType,
    val serverUrl: String,
    val userId: String,
    val userName: String,
    val accessToken: String,
    val deviceId: String,
    val serverId: String? = null,
    val accountToken: String? = null,
    val serverName: String? = null
)
