/*
 * Holds one resumable server item and derives its display values: playback position in
 * milliseconds, watched fraction, and a title and subtitle that differ for episodes.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerResumeItem(
    val id: String,
    val name: String,
    val type: String,
    val seriesName: String?,
    val seriesId: String? = null,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val imageType: String,
    val imageTag: String?,
    val backdropImageTag: String?,
    val playbackPositionTicks: Long,
    val runTimeTicks: Long?
) {
    // 10,000 ticks per millisecond
    val resumePositionMs: Long
        get() = playbackPositionTicks.coerceAtLeast(0L) / 10_000L

    val progressFraction: Float
        get() {
            val duration = runTimeTicks ?: return 0f
            // A missing or non-positive runtime or position gives 0; 3,000,000 of 12,000,000 ticks
            // gives 0.25, and overshoot clamps to 1.
            if (duration <= 0L || playbackPositionTicks <= 0L) return 0f
            return (playbackPositionTicks.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
        }

    /**
     * Episodes show their non-blank series name; everything else shows its own name.
     */
    val displayTitle: String
        get() = if (type.equals("Episode", ignoreCase = true) && !seriesName.isNullOrBlank()) {
            seriesName
        } else {
            name
        }

    val displaySubtitle: String?
        get() {
            if (!type.equals("Episode", ignoreCase = true)) return null
            val episodeLabel = when {
                // Season 1, episode 5 gives S01E05, which is then joined to the name with a
                // bullet.
                seasonNumber != null && episodeNumber != null ->
                    "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
                episodeNumber != null -> "Episode $episodeNumber"
                else -> null
            }
            return listOfNotNull(episodeLabel, name).joinToString("  •  ").takeIf { it.isNotBlank() }
        }
}
