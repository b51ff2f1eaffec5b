/*
 * Loads one category's programme guide back from its JSON cache file and rebuilds a CategoryGuide
 * keyed by stream id. A missing file returns null. Any exception while reading or parsing is
 * swallowed by runCatching and also becomes null.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import org.json.JSONObject

private class CategoryGuideDiskReader(
    private val session: XtreamSession,
    private val categoryId: String,
) {
    fun read(): XtreamGuideRepository.CategoryGuide? =
        runCatching {
            val file = XtreamGuideRepository.cacheFile(session, categoryId)
            // This return exits read() directly from inside the inline runCatching lambda.
            if (!Files.isRegularFile(file)) {
                return null
            }
            val root = JSONObject(Files.readString(file, StandardCharsets.UTF_8))
            val streamsJson = root.optJSONObject("streams") ?: JSONObject()
            val programmesByStreamId = linkedMapOf<String, List<XtreamEpgProgramme>>()
            for (streamId in streamsJson.keys()) {
                // A stream id whose value is not a JSON array is skipped rather than failing the
                // whole read.
                val array = streamsJson.optJSONArray(streamId) ?: continue
                val programmes =
                    buildList {
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            val start = item.optLong("start", 0L)
                            val end = item.optLong("end", 0L)
                            // A missing start or end defaults to 0, so the entry fails this test
                            // and is dropped; zero-length or reversed entries are dropped too,
                            // e.g. start 100 and end 100.
                            if (end > start) {
                                add(
                                    XtreamEpgProgramme(
                                        title = item.optString("title", "Programme"),
                                        description = item.optString("description", ""),
                                        startEpochSeconds = start,
                                        endEpochSeconds = end,
                                    ),
                                )
                            }
                        }
                    }
                // trimWindow is declared with XtreamGuideRepository as its receiver scope, so
                // with() brings it into reach here.
                programmesByStreamId[streamId] = with(XtreamGuideRepository) { programmes.trimWindow() }
            }
            // A missing loadedAt becomes 0, which sorts after any positive timestamp in the
            // recency comparators.
            XtreamGuideRepository.CategoryGuide(
                categoryId = categoryId,
                loadedAtMillis = root.optLong("loadedAt", 0L),
                programmesByStreamId = programmesByStreamId,
            )
        }.getOrNull()
}
