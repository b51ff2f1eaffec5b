/*
 * Holds one media-server library entry; the two derived properties turn its tick-based runtime and
 * playback position into whole minutes and a resume fraction.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerMediaItem(
    val id: String,
    val name: String,
    val kind: MediaServerMediaKind,
    val overview: String?,
    val productionYear: Int?,
    val communityRating: Double?,
    val runTimeTicks: Long?,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val played: Boolean,
    val playbackPositionTicks: Long,
    val favourite: Boolean,
    val genres: List<String>,
    val seriesName: String? = null,
    val seriesId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    /**
     * Seconds since the Unix epoch when the item was added to the library, or `null` if unknown.
     */
    val dateAddedEpochSeconds: Long? = null,
) {
    /**
     * Divides by 600,000,000 ticks per minute and truncates, so 5,700,000,000 ticks gives 9; zero,
     * negative or missing runtime yields null.
     */
    val runtimeMinutes: Long?
        get() = runTimeTicks?.takeIf { it > 0 }?.let { it / 600_000_000L }

    /**
     * Clamped to 0..1; for example, position 3,000,000,000 over runtime 6,000,000,000 gives 0.5,
     * and missing or non-positive values give 0.
     */
    val resumeFraction: Float
        get() = if (runTimeTicks != null && runTimeTicks > 0 && playbackPositionTicks > 0) {
            (playbackPositionTicks.toFloat() / runTimeTicks.toFloat()).coerceIn(0f, 1f)
        } else 0f
}
