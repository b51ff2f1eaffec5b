/*
 * Describes one audio or subtitle track and whether it is selected.
 */
package uk.co.belvalin.desktop.player

data class PlayerTrack(
    val id: Int,
    val type: PlayerTrackType,
    val title: String?,
    val language: String?,
    val selected: Boolean,
) {
    /**
     * Joins the non-blank title and language with a bullet and drops a duplicate; if both are
     * blank, it falls back to a label such as Track 3.
     */
    val displayName: String
        get() = listOf(title?.takeIf { it.isNotBlank() }, language?.takeIf { it.isNotBlank() })
            .filterNotNull()
            .distinct()
            .joinToString(" • ")
            .ifBlank { "Track $id" }
}
