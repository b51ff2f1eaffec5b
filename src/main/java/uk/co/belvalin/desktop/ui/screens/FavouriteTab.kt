package uk.co.belvalin.desktop.ui.screens

/**
 * Private top-level, so only code in this file can use it; label holds each tab's text.
 */
private enum class FavouriteTab(val label: String) { LIVE_TV("Live TV"), MOVIES("Movies"), SERIES("Series") }
