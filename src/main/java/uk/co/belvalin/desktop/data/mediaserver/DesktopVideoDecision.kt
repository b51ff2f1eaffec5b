package uk.co.belvalin.desktop.data.mediaserver

/**
 * Equality compares both supported and summary.
 */
internal data class DesktopVideoDecision(val supported: Boolean, val summary: String)
