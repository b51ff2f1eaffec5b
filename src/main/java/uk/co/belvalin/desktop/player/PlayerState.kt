/*
 * Holds a read-only snapshot of the player: its status, media title, position, volume, error,
 * tracks, codec and video details, and live timeshift position. Every field has a default, so
 * PlayerState() describes an idle, empty player at full volume, in FIT mode and at the live edge;
 * because it is a data class with only vals, a changed state is made with copy().
 */
package uk.co.belvalin.desktop.player

data class PlayerState(
    val status: PlayerStatus = PlayerStatus.IDLE,
    val title: String = "",
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val volume: Float = 1f,
    val error: String? = null,
    val backend: String = "mpv",
    val videoDisplayMode: VideoDisplayMode = VideoDisplayMode.FIT,
    val tracks: List<PlayerTrack> = emptyList(),
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val videoWidth: Int? = null,
    val videoHeight: Int? = null,
    val audioOutputChannels: String? = null,
    val hardwareDecoder: String? = null,
    val compatibilityMode: String = "Standard",
    val liveTimeshiftMode: LiveTimeshiftMode = LiveTimeshiftMode.NONE,
    val timeshiftAvailable: Boolean = false,
    val timeshiftHistoryMs: Long = 0,
    val behindLiveMs: Long = 0,
    val atLiveEdge: Boolean = true,
    val buffering: Boolean = false,
    val notice: String? = null,
)
