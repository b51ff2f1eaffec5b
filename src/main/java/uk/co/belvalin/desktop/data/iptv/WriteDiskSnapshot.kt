/*
 * Writes a snapshot through the repository; runCatching turns any thrown exception into a failed
 * Result instead of propagating it.
 */
package uk.co.belvalin.desktop.data.iptv

suspend fun writeDiskSnapshot(snapshot: XtreamContentRepository.Snapshot): Result<Unit> = runCatching {
    XtreamContentRepository.writeDiskCache(snapshot)
}
