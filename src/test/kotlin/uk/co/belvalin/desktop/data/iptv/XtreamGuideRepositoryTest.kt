/*
 * Checks how the guide repository turns panel EPG data into programmes. For one stream it reads
 * the full data table and falls back to the short EPG; for a category it reads the XMLTV feed when
 * the long guide is preferred. All times are offsets from now, in epoch seconds.
 */
package uk.co.belvalin.desktop.data.iptv

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel.Companion.xmlTvTime

class XtreamGuideRepositoryTest {
    private val panel = FakeXtreamPanel()
    /**
     * Taken once per test instance, in seconds, since the guide works in epoch seconds.
     */
    private val now = System.currentTimeMillis() / 1000L

    @AfterEach
    fun close() = panel.close()

    /**
     * Titles are Base64 encoded, and stop is in milliseconds while start is in seconds. The
     * repository must decode the title and bring both times to seconds: a listing ending at now +
     * 5400 is sent as (now + 5400) * 1000.
     */
    private fun listing(title: String, start: Long, end: Long, description: String = "") =
        """{"title":"${Base64.getEncoder().encodeToString(title.toByteArray())}","description":"$description",
            "start_timestamp":"$start","stop_timestamp":"${end * 1000L}"}"""

    @Test
    fun `loadStream gives the programme on now and the next one`() = runBlocking {
        val session = panel.session()
        panel.bodies["get_simple_data_table:101"] = """{"epg_listings":[${listing("Next up", now + 1800, now + 5400)},
            ${listing("News now", now - 1800, now + 1800, "Headlines")},${listing("Long gone", now - 30_000, now - 25_000)}]}"""
        val programmes = XtreamGuideRepository.loadStream(session, "101").getOrThrow()
        // The listings are sent out of order, and one ended long ago. The result drops the ended
        // one, puts the programme on now before the next, and keeps a blank description as an
        // empty string.
        assertEquals(listOf(XtreamEpgProgramme("News now", "Headlines", now - 1800, now + 1800), XtreamEpgProgramme("Next up", "", now + 1800, now + 5400)),
            programmes)

        // A full table with nothing still to come gives way to the short EPG.
        panel.bodies["get_simple_data_table:102"] = """{"epg_listings":[${listing("Earlier", now - 7200, now - 3600)}]}"""
        panel.bodies["get_short_epg:102"] = """{"epg_listings":[${listing("Match", now - 600, now + 6000)}]}"""
        // Only the short EPG's programme comes back; the table's past programme is not merged in.
        assertEquals(listOf("Match"), XtreamGuideRepository.loadStream(session, "102").getOrThrow().map { it.title })
    }

    @Test
    fun `loadCategory takes the long guide from xmltv`() = runBlocking {
        panel.bodies["get_live_categories"] = """[{"category_id":"1","category_name":"Entertainment"}]"""
        panel.bodies["get_live_streams"] = """[{"stream_id":101,"name":"BBC One","category_id":"1","epg_channel_id":"bbc1.uk"},
            {"stream_id":102,"name":"Sky Sports","category_id":"1","epg_channel_id":"Sky.Sports"}]"""
        // The second stream's epg_channel_id differs in case from its programme's channel
        // attribute, so matching must ignore case. The third programme's channel matches no stream
        // and is left out.
        panel.bodies["xmltv"] = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <programme channel="bbc1.uk" start="${xmlTvTime(now - 1800)}" stop="${xmlTvTime(now + 50_000)}"><title>News</title><desc>Headlines</desc></programme>
            <programme channel="sky.sports" start="${xmlTvTime(now - 600)}" stop="${xmlTvTime(now + 50_000)}"><title>Football</title></programme>
            <programme channel="other.tv" start="${xmlTvTime(now)}" stop="${xmlTvTime(now + 50_000)}"><title>Other</title></programme></tv>"""
        val session = panel.session()
        val streams = XtreamContentRepository.getLiveStreams(session, "1").getOrThrow()

        val guide = XtreamGuideRepository.loadCategory(session, "1", streams, preferLongGuide = true).getOrThrow()
        assertEquals(mapOf("101" to listOf("News"), "102" to listOf("Football")), guide.programmesByStreamId.mapValues { (_, list) -> list.map { it.title } })
        // Whatever text xmlTvTime produces must parse back to the same seconds, since start and
        // stop are compared with the offsets from now.
        assertEquals(XtreamEpgProgramme("News", "Headlines", now - 1800, now + 50_000), guide.programmesByStreamId.getValue("101").single())
        // No per-stream table or short EPG was requested, so the long guide came from the XMLTV
        // feed alone.
        assertTrue(panel.requests.none { it.startsWith("get_simple_data_table") || it.startsWith("get_short_epg") })
    }
}
