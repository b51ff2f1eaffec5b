package uk.co.belvalin.desktop.ui.screens

/**
 * Declaration order sets the ordinals, so ROOT has ordinal zero.
 */
private enum class DesktopSettingsPage {
    ROOT,
    PLAYBACK,
    LIVE_TV,
    IPTV_CONTENT,
    IPTV_CATEGORIES,
    INTERFACE,
    HOME_SHORTCUTS,
    DIAGNOSTICS,
    ABOUT,
}
