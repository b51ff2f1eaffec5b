/*
 * Holds one media item's playback state and derives display titles and millisecond times from the
 * server's tick counts.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerPlaybackItem(
    val id: String,
    val name: String,
    val resumePositionTicks: Long = 0L,
    val runTimeTicks: Long? = null,
    val mediaSourceId: String? = null,
    val playMethod: String = "DirectPlay",
    val mediaType: String? = null,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    /**
     * Ticks are divided by 10,000, so 50,000,000 ticks gives 5,000 ms; negative positions clamp to
     * zero.
     */
    val resumePositionMs: Long
        get() = (resumePositionTicks / 10_000L).coerceAtLeast(0L)

    /**
     * Missing, zero or negative run times give null rather than a zero duration.
     */
    val durationMs: Long?
        get() = runTimeTicks?.takeIf { it > 0L }?.let { it / 10_000L }

    val isEpisode: Boolean
        get() = mediaType.equals("Episode", ignoreCase = true) || !seriesName.isNullOrBlank()

    val episodeCode: String?
        get() = when {
            // Both numbers pad to two digits, so season 1 episode 5 gives S01E05.
            seasonNumber != null && episodeNumber != null ->
                "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
            episodeNumber != null -> "Episode $episodeNumber"
            else -> null
        }

    val displayTitle: String
        get() = if (isEpisode && !seriesName.isNullOrBlank()) seriesName else name

    val displaySubtitle: String?
        get() = if (!isEpisode) {
            null
        } else {
            // Joins whichever of the code and a non-blank name exist; null when neither does.
            listOfNotNull(
                episodeCode,
                name.takeIf { it.isNotBlank() },
            ).joinToString("  •  ").takeIf { it.isNotBlank() }
        }
}
