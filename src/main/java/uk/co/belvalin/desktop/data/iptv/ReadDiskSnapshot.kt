/*
 * Returns XtreamContentRepository.readDiskCache's nullable snapshot for the session key unchanged.
 */
package uk.co.belvalin.desktop.data.iptv

suspend fun readDiskSnapshot(sessionKey: String): XtreamContentRepository.Snapshot? = XtreamContentRepository.readDiskCache(sessionKey)
