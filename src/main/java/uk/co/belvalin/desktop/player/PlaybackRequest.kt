package uk.co.belvalin.desktop.player

/**
 * One play request.
 *
 * `startPositionMs = 0` means start from the beginning. A non-zero value
 * resumes from that position.
 *
 * `durationHintMs` is an optional duration hint, `null` when unknown.
 */
data class PlaybackRequest(
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val startPositionMs: Long = 0L,
    val durationHintMs: Long? = null,
    /** True for live streams. */
    val isLive: Boolean = false,
    /** Extra HTTP headers for this request. Empty by default. */
    val headers: Map<String, String> = emptyMap(),
    /** Per-call override of the startup timeout. `null` keeps the default. */
    val startupTimeoutMs: Long? = null,
    /** Enable the live timeshift buffer for live sessions. Off by default. */
    val enableLiveTimeshift: Boolean = false,
    /** Alternate playback URLs for the same item. Empty by default. */
    val fallbackUrls: List<String> = emptyList(),
)
