/*
 * Describes a resolved stream: its URL, play session and method, plus an optional fallback URL and
 * method.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerPlaybackSource(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String?,
    val playMethod: String,
    val playbackDecision: String? = null,
    val fallbackUrl: String? = null,
    val fallbackPlayMethod: String? = null,
)
