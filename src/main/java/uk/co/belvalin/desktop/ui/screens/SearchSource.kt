package uk.co.belvalin.desktop.ui.screens

/**
 * Content source a search runs against.
 */
enum class SearchSource { IPTV, MEDIA_SERVER }
