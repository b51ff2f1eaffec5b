package uk.co.belvalin.desktop.data.mediaserver

/**
 * Private to this file; equality compares both supported and summary.
 */
private data class DesktopVideoDecision(val supported: Boolean, val summary: String)
