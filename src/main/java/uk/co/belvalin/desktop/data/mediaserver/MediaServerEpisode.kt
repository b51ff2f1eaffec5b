package uk.co.belvalin.desktop.data.mediaserver

/**
 * One episode of one season of a series.
 */
data class MediaServerEpisode(
    val id: String,
    val name: String,
    val indexNumber: Int,
    val seasonNumber: Int,
    val overview: String?,
    val runTimeTicks: Long?,
    val primaryImageTag: String?,
    val played: Boolean,
    val playbackPositionTicks: Long,
) {
    // Ticks are 100 ns units, so one minute is 600,000,000 ticks.
    val runtimeMinutes: Long?
        get() = runTimeTicks?.takeIf { it > 0 }?.let { it / 600_000_000 }

    val resumeFraction: Float
        get() {
            val total = runTimeTicks ?: return 0f
            // Missing, zero or negative ticks yield 0, so there is no division by zero.
            if (total <= 0 || playbackPositionTicks <= 0) return 0f
            // Clamped to 0..1; 300,000,000 of 600,000,000 ticks gives 0.5.
            return (playbackPositionTicks.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        }
}
