/*
 * Serialises one CategoryGuide to its JSON cache file in the layout CategoryGuideDiskReader
 * parses: loadedAt, categoryId, and a streams object that maps each stream id to an array of
 * programmes. The JSON goes to a sibling .tmp file first and is then moved over the target.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

private class CategoryGuideDiskWriter(
    private val session: XtreamSession,
    private val guide: XtreamGuideRepository.CategoryGuide,
) {
    fun write() {
        // Any I/O or JSON failure is discarded, so the caller never sees a write error.
        runCatching {
            val target = XtreamGuideRepository.cacheFile(session, guide.categoryId)
            // The parent directories are created first, so writing the temp sibling cannot fail on
            // a missing folder.
            Files.createDirectories(target.parent)
            val streams = JSONObject()
            guide.programmesByStreamId.forEach { (streamId, programmes) ->
                val array = JSONArray()
                programmes.forEach { programme ->
                    array.put(
                        JSONObject()
                            .put("title", programme.title)
                            .put("description", programme.description)
                            .put("start", programme.startEpochSeconds)
                            .put("end", programme.endEpochSeconds),
                    )
                }
                streams.put(streamId, array)
            }
            val root =
                JSONObject()
                    .put("loadedAt", guide.loadedAtMillis)
                    .put("categoryId", guide.categoryId)
                    .put("streams", streams)
            // A name like X.json becomes X.json.tmp in the same directory, so the target path is
            // never half-written.
            val temp = target.resolveSibling("${target.fileName}.tmp")
            Files.writeString(temp, root.toString(), StandardCharsets.UTF_8)
            // Fall back to a non-atomic replace if the atomic move fails.
            runCatching {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }.getOrElse {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
