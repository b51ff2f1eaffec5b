package uk.co.belvalin.desktop.ui.screens

/**
 * label holds the display text, kept separate from the constant name.
 */
internal enum class MediaServerSearchFilter(val label: String) {
    ALL("All"),
    MOVIES("Movies"),
    SHOWS("Shows"),
    VIDEOS("Videos"),
}
