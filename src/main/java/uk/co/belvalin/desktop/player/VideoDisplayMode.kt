/*
 * Video display modes with labels; next() cycles FIT, ZOOM, STRETCH, then wraps to FIT.
 */
package uk.co.belvalin.desktop.player

enum class VideoDisplayMode(val displayName: String) {
    FIT("Fit"),
    ZOOM("Zoom"),
    STRETCH("Stretch");

    fun next(): VideoDisplayMode = entries[(ordinal + 1) % entries.size]
}
