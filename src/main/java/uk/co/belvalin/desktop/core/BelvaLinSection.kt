/*
 * Lists the app's navigable sections, each paired with a display label.
 */
package uk.co.belvalin.desktop.core

enum class BelvaLinSection(val label: String) {
    HOME("Home"),
    LIVE_TV("Live TV"),
    TV_GUIDE("TV Guide"),
    MULTIVIEW("MultiView"),
    FOOTBALL("Football"),
    MOVIES("Movies"),
    SERIES("Series"),
    /**
     * LIBRARIES, COLLECTIONS and MEDIA_SERVERS share one label, so a lookup by label cannot tell
     * these three apart.
     */
    LIBRARIES("Media Server"),
    COLLECTIONS("Media Server"),
    MEDIA_SERVERS("Media Server"),
    SEARCH("Search"),
    FAVOURITES("Favourites"),
    ACCOUNTS("Accounts"),
    SETTINGS("Settings")
}
