package uk.co.belvalin.desktop.data.iptv

/**
 * A movie entry in a VOD list (no plot — fetch details to get that).
 */
data class XtreamMovie(
    val id: String,
    val name: String,
    val posterUrl: String?,
    val categoryId: String,
    /** Container file extension, e.g. "mkv", "mp4". */
    val containerExtension: String?,
    val rating: String?,
    val year: String?,
)
