package uk.co.belvalin.desktop.ui.screens

/**
 * Declaration order fixes each ordinal and the order of entries.
 */
private enum class MediaServerHubDestination {
    LIBRARIES,
    COLLECTIONS,
    CONTINUE_WATCHING,
    FAVOURITES,
    RECENTLY_ADDED,
    NEXT_UP,
    PLAYLISTS,
}
