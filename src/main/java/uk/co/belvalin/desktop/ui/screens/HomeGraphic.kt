package uk.co.belvalin.desktop.ui.screens

// ─── Data ─────────────────────────────────────────────────────────────────────

private enum class HomeGraphic { LIVE_TV, MOVIES, SERIES, LIBRARIES, COLLECTIONS, SERVER }
