package uk.co.belvalin.desktop.ui.screens

/**
 * File-private, so only declarations in this file can use these modes.
 */
private enum class AccountsEditMode {
    NONE,
    IPTV,
    MEDIA_SERVER,
}
