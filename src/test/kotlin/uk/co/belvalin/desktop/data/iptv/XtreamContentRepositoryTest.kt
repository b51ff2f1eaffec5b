/*
 * Checks that refresh pulls the live, movie and series category and item lists from a fake panel
 * and that the loaded catalogue is read back by category. After the memory copy is cleared, a
 * second load must come from disk without new requests. A second test shows the fallback from a
 * failing full live list to one request per category.
 */
package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XtreamContentRepositoryTest {
    private val panel = FakeXtreamPanel()

    @AfterEach
    fun close() = panel.close()

    @Test
    fun `refresh loads the catalogue and a second load comes from the disk cache`() = runBlocking {
        // Category ids arrive both as strings and as numbers; the second one, sent as 2, must
        // still match the string "2" asked for below.
        panel.bodies["get_live_categories"] = """[{"category_id":"1","category_name":"News"},{"category_id":2,"category_name":"Sport"}]"""
        panel.bodies["get_live_streams"] = """[{"stream_id":101,"name":"BBC One","stream_icon":"http://img/bbc1.png","category_id":"1",
            "epg_channel_id":"bbc1.uk","container_extension":"ts"},{"stream_id":"102","name":"Sky Sports","category_id":2},{"name":"No id"}]"""
        // Movie categories come wrapped in a categories object, movie streams sit two levels down
        // under data.items, and series come as an object keyed by id. The repository must find
        // each list inside its wrapper.
        panel.bodies["get_vod_categories"] = """{"categories":[{"category_id":"5","category_name":"Drama"}]}"""
        panel.bodies["get_vod_streams"] = """{"data":{"items":[{"stream_id":201,"name":"Heat","category_id":"5","rating":"8.3",
            "year":"1995","container_extension":"mkv"}]}}"""
        panel.bodies["get_series_categories"] = """[{"category_id":"7","category_name":"Thrillers"}]"""
        panel.bodies["get_series"] = """{"301":{"series_id":301,"name":"Dark","cover":"http://img/dark.jpg","category_id":"7","genre":"Sci-Fi",
            "releasedate":"2017-12-01","backdrop_path":["http://img/dark-bg.jpg"]}}"""
        val session = panel.session()

        val status = XtreamContentRepository.refresh(session).getOrThrow()
        // The counts, in order, are live categories, live channels, movie categories, movies,
        // series categories and series.
        assertEquals(listOf(2, 2, 1, 1, 1, 1), with(status) {
            listOf(liveCategoryCount, liveChannelCount, movieCategoryCount, movieCount, seriesCategoryCount, seriesCount)
        })
        // The numeric category_id 2 comes back as "2", and fields missing from the row stay null.
        assertEquals(listOf(XtreamStream("102", "Sky Sports", null, "2", null, null)), XtreamContentRepository.getLiveStreams(session, "2").getOrThrow())
        assertEquals(XtreamMovie("201", "Heat", null, "5", "mkv", "8.3", "1995"), XtreamContentRepository.getAllMovies(session).getOrThrow().single())
        assertEquals(XtreamSeries("301", "Dark", "http://img/dark.jpg", "7", null, "Sci-Fi", null, "2017-12-01", "http://img/dark-bg.jpg"),
            XtreamContentRepository.getSeries(session, "7").getOrThrow().single())

        // Dropping the in-memory copy makes refreshIfNeeded read what refresh wrote to disk. The
        // unchanged request count then shows the panel was not asked again.
        XtreamContentRepository.clearMemory()
        val requestsBefore = panel.requests.size
        assertEquals(status, XtreamContentRepository.refreshIfNeeded(session).getOrThrow())
        assertEquals(listOf("BBC One", "Sky Sports"), XtreamContentRepository.getAllLiveStreams(session).getOrThrow().map { it.name })
        assertEquals(requestsBefore, panel.requests.size)
    }

    @Test
    fun `a failing full list is loaded category by category`() = runBlocking {
        panel.bodies["get_live_categories"] = """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"},
            {"category_id":"3","category_name":"Broken"}]"""
        // No body is set for the full get_live_streams list, so that call fails and the repository
        // asks per category. Category 3 has no body either, and its failure must not fail the
        // refresh.
        panel.bodies["get_live_streams:1"] = """[{"stream_id":101,"name":"BBC One"},{"stream_id":102,"name":"Sky Sports"}]"""
        panel.bodies["get_live_streams:2"] = """[{"stream_id":102,"name":"Sky Sports"},{"stream_id":103,"name":"Eurosport"}]"""
        val session = panel.session()

        val status = XtreamContentRepository.refresh(session).getOrThrow()
        // The movie counts stay 0 because no movie bodies are set, yet refresh still succeeds.
        assertEquals(listOf(3, 3, 0, 0), listOf(status.liveCategoryCount, status.liveChannelCount, status.movieCategoryCount, status.movieCount))
        // Rows without a category take the one they were asked for; a channel listed twice keeps its first.
        assertEquals(listOf("101", "102"), XtreamContentRepository.getLiveStreams(session, "1").getOrThrow().map { it.id })
        assertEquals(listOf("103"), XtreamContentRepository.getLiveStreams(session, "2").getOrThrow().map { it.id })
        // The requests list uses the same action:id form as the bodies keys, so this shows one
        // call per category, in category order.
        assertEquals(listOf("get_live_streams:1", "get_live_streams:2", "get_live_streams:3"), panel.requests.filter { it.startsWith("get_live_streams:") })
    }
}
