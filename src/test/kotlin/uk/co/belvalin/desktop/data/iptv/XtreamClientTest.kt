/*
 * Checks the Xtream client against a fake panel in two steps: first sign-in with good and bad
 * credentials, then the mapping of movie and series detail replies and the building of live, movie
 * and episode stream addresses. Each test sets the JSON body the panel returns for an action, then
 * calls the client with a session taken from that panel.
 */
package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XtreamClientTest {
    /**
     * Each test instance gets a fresh panel, and the AfterEach method closes it so no server
     * outlives its test.
     */
    private val panel = FakeXtreamPanel()

    @AfterEach
    fun close() = panel.close()

    @Test
    fun `a good user signs in and a wrong password is refused`() = runBlocking {
        // The URL ends in a slash and the username has stray spaces, yet the expected account
        // holds the bare values, so authenticate must trim both before it uses them.
        val account = XtreamClient.authenticate(panel.url + "/", " ${panel.username} ", panel.password).getOrThrow()
        // The expiry is compared as the raw string the panel sends, not as a parsed time.
        assertEquals(XtreamAccount(true, panel.username, "Active", "1767225600", 1, 2, panel.url, "Europe/London"), account)

        val refused = XtreamClient.authenticate(panel.url, panel.username, "wrong")
        assertEquals("The IPTV server rejected those credentials.", refused.exceptionOrNull()?.message)
    }

    @Test
    fun `movie and series details are mapped and stream addresses built`() = runBlocking {
        val session = panel.session()
        panel.bodies["get_vod_info"] = """{"info":{"name":"Heat","movie_image":"http://img/heat.jpg","backdrop_path":["http://img/heat-bg.jpg"],
            "description":"Crime.","genre":"Crime","releasedate":"1995-12-15","rating":"8.3","duration":"02:50:00",
            "director":"Michael Mann","cast":"Al Pacino"},"movie_data":{"stream_id":201,"container_extension":"mkv"}}"""
        // The list entry has its own extension, rating and year. The expected details below take
        // name, rating and container from the detail body instead, so the mkv in movie_data wins
        // over the list's mp4.
        val movie = XtreamMovie("201", "heat", null, "5", ".mp4", "7.0", "1995")
        assertEquals(
            XtreamMovieDetails("201", "Heat", "Crime.", "http://img/heat.jpg", "http://img/heat-bg.jpg", "Crime", "1995-12-15",
                "8.3", "02:50:00", "Michael Mann", "Al Pacino", "mkv"),
            XtreamClient.getMovieDetails(session, movie).getOrThrow(),
        )

        // Here backdrop_path is a string that holds a JSON array, yet the expected backdrop is the
        // plain first URL. The plot comes from the series list entry because this info block has
        // none.
        panel.bodies["get_series_info"] = """{"info":{"name":"Dark","cover":"http://img/dark.jpg","backdrop_path":"[\"http://img/dark-bg.jpg\"]",
            "genre":"Sci-Fi","episode_run_time":"60"},
            "seasons":[{"season_number":1,"name":"Season One","cover":"http://img/s1.jpg","cover_big":"http://img/s1-big.jpg"},{"season_number":2}],
            "episodes":{"1":[{"id":"4002","episode_num":2,"title":"Lies","container_extension":"mkv","info":{"duration":"00:45:00"}},
                {"id":"4001","episode_num":"1","title":"","info":{"name":"Secrets","movie_image":"http://img/e1.jpg"}},
                {"id":"4003","title":"Past"}]}}"""
        val series = XtreamSeries("301", "dark", null, "7", "Time.", null, "8.0", null, null)
        val details = XtreamClient.getSeriesDetails(session, series).getOrThrow()
        assertEquals(listOf("Dark", "http://img/dark-bg.jpg", "Time.", "Sci-Fi", "60"),
            listOf(details.name, details.backdropUrl, details.plot, details.genre, details.episodeRuntime))
        // Season 2 has no episodes; an episode without a number takes its place in the list.
        val season = details.seasons.single()
        // The season cover comes from cover_big, which is preferred over cover when both are
        // given.
        assertEquals(listOf("Season One", "http://img/s1-big.jpg"), listOf(season.name, season.coverUrl))
        // Episode numbers arrive as an int (2) and as a string ("1"), and both sort as numbers, so
        // 4001 comes before 4002.
        assertEquals(listOf("4001" to 1, "4002" to 2, "4003" to 3), season.episodes.map { it.id to it.episodeNumber })
        // An empty title falls back to the name in the episode's info, and the image comes from
        // info.movie_image.
        assertEquals(XtreamEpisode("4001", "Secrets", 1, 1, null, "http://img/e1.jpg", null, null, null, null), season.episodes[0])

        // The password must sit in the path as one percent-encoded segment, with its space and
        // slash escaped, so it cannot split the path.
        fun address(kind: String, file: String) = "${panel.url}/$kind/${panel.username}/pa%20ss%2F1/$file"
        val stream = XtreamStream("101", "BBC One", null, "1", "bbc1.uk", null)
        assertEquals(address("live", "101.ts"), XtreamClient.buildLiveStreamUrl(session, stream))
        // The stream has no extension, so the live address defaults to .ts, and preferHls switches
        // it to .m3u8.
        assertEquals(address("live", "101.m3u8"), XtreamClient.buildLiveStreamUrl(session, stream, preferHls = true))
        // The movie's ".mp4" gives 201.mp4, so its leading dot is not doubled. The episode address
        // uses the episode's own mkv container.
        assertEquals(address("movie", "201.mp4"), XtreamClient.buildMovieStreamUrl(session, movie))
        assertEquals(address("series", "4002.mkv"), XtreamClient.buildSeriesEpisodeUrl(session, season.episodes[1]))
    }
}
