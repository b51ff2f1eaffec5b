/*
 * Deletes the session's cache file and reports any IO error as a failed Result; success holds true
 * only when a file existed and was removed.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.file.Files

suspend fun deleteCacheFile(sessionKey: String): Result<Boolean> = runCatching {
    Files.deleteIfExists(XtreamContentRepository.cacheFile(sessionKey))
}
