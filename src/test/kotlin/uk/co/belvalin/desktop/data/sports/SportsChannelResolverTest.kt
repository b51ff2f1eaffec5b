/*
 * Runs SportsChannelResolver against a FakeXtreamPanel that serves four channels in one Sport
 * category and an XMLTV guide. The test checks which channel is picked for a fixture and how a
 * kickoff beyond the guide is reported. The fixture helper gives each fixture the full and short
 * team names. The programme helper writes guide entries whose start and stop are seconds turned
 * into XMLTV time, so every guide time is an offset from the same clock reading.
 */
package uk.co.belvalin.desktop.data.sports

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel.Companion.xmlTvTime

class SportsChannelResolverTest {
    private val panel = FakeXtreamPanel()
    /**
     * Epoch seconds, read once; kickoffs and programme times are offsets from it. The fixture
     * helper multiplies by 1000 because fixtures hold kickoff in milliseconds.
     */
    private val now = System.currentTimeMillis() / 1000L

    @AfterEach
    fun close() = panel.close()

    private fun fixture(id: String, kickoffSeconds: Long) = SportsFixtureRepository.SportsFixture(
        id, 47, "Premier League", null, "Manchester United", "Tottenham Hotspur", "Man Utd", "Spurs",
        null, null, kickoffSeconds * 1000L, "", "pre",
    )

    private fun programme(channel: String, title: String, start: Long, end: Long, description: String = "") =
        """<programme channel="$channel" start="${xmlTvTime(start)}" stop="${xmlTvTime(end)}"><title>$title</title><desc>$description</desc></programme>"""

    @Test
    fun `the channel whose programme names both teams at kickoff is found`() = runBlocking {
        val kickoff = now + 3600
        panel.bodies["get_live_categories"] = """[{"category_id":"1","category_name":"Sport"}]"""
        panel.bodies["get_live_streams"] = """[{"stream_id":101,"name":"Sky Sports PL","category_id":"1","epg_channel_id":"sky.pl"},
            {"stream_id":102,"name":"BBC One","category_id":"1","epg_channel_id":"bbc1.uk"},
            {"stream_id":103,"name":"Arena","category_id":"1","epg_channel_id":"arena.tv"},
            {"stream_id":104,"name":"Replay","category_id":"1","epg_channel_id":"replay.tv"}]"""
        // Only sky.pl should match: its title uses both short names and it runs from 30 minutes
        // before kickoff to 2 hours after. bbc1.uk names neither team. arena.tv names Manchester
        // United opposite Arsenal and mentions Tottenham Hotspur only deep in a long description.
        // replay.tv names both teams but airs from 5 to 7 hours after kickoff.
        panel.bodies["xmltv"] = "<tv>" +
            programme("sky.pl", "Live: Man Utd v Spurs", kickoff - 1800, kickoff + 7200) +
            programme("bbc1.uk", "News", now - 600, now + 20_000) +
            programme("arena.tv", "Manchester United v Arsenal", kickoff, kickoff + 7200, "Then " + "more football ".repeat(15) + "and Tottenham Hotspur highlights") +
            programme("replay.tv", "Man Utd v Spurs", kickoff + 5 * 3600, kickoff + 7 * 3600) + "</tv>"
        val session = panel.session()

        // The fixture id ends with the panel's username, so it differs for each panel instance.
        val found = SportsChannelResolver.resolve(session, fixture("fotmob:47:${panel.username}", kickoff)).getOrThrow()
        assertEquals(SportsChannelResolver.Availability.READY, found.availability)
        // Exactly one match comes back, stream 101, with the resolver's confidence score of 130.
        assertEquals(listOf("101" to 130), found.matches.map { it.stream.id to it.confidence })
        // All four channels are counted as scanned and as having guide data, including the three
        // that do not match.
        assertEquals(4 to 4, found.scannedChannelCount to found.channelsWithGuideCount)

        // A kickoff 30 hours ahead lies past the programmes in the guide, so the result is
        // OUTSIDE_GUIDE_WINDOW with an empty match list instead of a failure.
        val later = SportsChannelResolver.resolve(session, fixture("fotmob:48:${panel.username}", now + 30 * 3600)).getOrThrow()
        assertEquals(SportsChannelResolver.Availability.OUTSIDE_GUIDE_WINDOW, later.availability)
        assertEquals(emptyList<Any>(), later.matches)
    }
}
