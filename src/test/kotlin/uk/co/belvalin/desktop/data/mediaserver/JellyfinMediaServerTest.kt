/*
 * Checks the Jellyfin path of the media server client against a MockWebServer on 127.0.0.1. It
 * covers sign-in, libraries and items, seasons and episodes, favourites, playback addresses and
 * progress reports. The dispatcher refuses any request without the token tok except the public
 * info and sign-in calls, so every test signs in first and every later call must send that token
 * in the X-Emby-Token header. Favourite calls and progress reports are pushed into blocking queues
 * by the dispatcher, and the tests read them back to check what the client sent.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** A Jellyfin server on 127.0.0.1 answering the endpoints and fields the provider reads. */
class JellyfinMediaServerTest {
    companion object {
        private val server = MockWebServer()
        /**
         * These are blocking queues because the dispatcher runs on the server's threads while the
         * tests read from their own.
         */
        private val favourites = LinkedBlockingQueue<String>()
        private val reports = LinkedBlockingQueue<JSONObject>()

        /**
         * Wraps items in an Items array, the shape of the list replies used here.
         */
        private fun items(vararg items: JSONObject) = JSONObject().put("Items", JSONArray(items.toList())).toString()
        private fun item(id: String, name: String, type: String) = JSONObject().put("Id", id).put("Name", name).put("Type", type)

        @JvmStatic @BeforeAll
        fun start() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val url = request.url
                    val signedIn = request.headers["X-Emby-Token"] == "tok"
                    // Only /System paths and the sign-in call pass without the token. Anything
                    // else that is not signed in gets 401, so a missing header shows up as a
                    // failure.
                    if (!signedIn && !url.encodedPath.startsWith("/System") && !url.encodedPath.endsWith("AuthenticateByName")) {
                        return MockResponse(401, Headers.headersOf(), "")
                    }
                    val body = when (request.method + " " + url.encodedPath) {
                        "GET /System/Info/Public" -> JSONObject().put("ServerName", "Attic").toString()
                        "POST /Users/AuthenticateByName" -> {
                            // The sign-in body is parsed as JSON. Only the expected Username and
                            // Pw pair gets the token; anything else gets the 401 that the
                            // wrong-password assertion relies on.
                            val sent = JSONObject(request.body!!.utf8())
                            if (sent.getString("Username") != "ann" || sent.getString("Pw") != "secret") {
                                return MockResponse(401, Headers.headersOf(), "")
                            }
                            JSONObject().put("AccessToken", "tok").put("User", JSONObject().put("Id", "u1").put("Name", "Ann")).toString()
                        }
                        "GET /UserViews" -> items(
                            JSONObject().put("Id", "films").put("Name", "Films").put("CollectionType", "movies"),
                            JSONObject().put("Id", "sets").put("Name", "Collections").put("CollectionType", "boxsets"),
                        )
                        "GET /Items" -> when {
                            url.queryParameter("ParentId") == "films" -> items(
                                item("m1", "Heat", "Movie").put("RunTimeTicks", 600_000_000L).put("Genres", JSONArray(listOf("Crime"))),
                            )
                            url.queryParameter("IncludeItemTypes") == "BoxSet" -> items(item("b1", "Trilogy", "BoxSet"))
                            url.queryParameter("SearchTerm") == "heat" -> items(item("m1", "Heat", "Movie"))
                            else -> items()
                        }
                        "GET /Users/u1/Items" -> if (url.queryParameter("Filters") == "IsResumable") items(
                            item("e2", "Pilot", "Episode").put("SeriesName", "Show").put("ParentIndexNumber", 1)
                                .put("IndexNumber", 2).put("UserData", JSONObject().put("PlaybackPositionTicks", 50_000_000L)),
                            item("m1", "Heat", "Movie").put("UserData", JSONObject().put("PlaybackPositionTicks", 0)),
                        ) else items()
                        "POST /UserFavoriteItems/m1", "DELETE /UserFavoriteItems/m1" -> { favourites.add(request.method); "{}" }
                        "GET /Shows/s1/Seasons" -> items(JSONObject().put("Id", "s1-2").put("IndexNumber", 2), JSONObject().put("Id", "s1-0").put("IndexNumber", 0))
                        "GET /Shows/s1/Episodes" -> if (url.queryParameter("SeasonId") == "s1-2") items(
                            item("e2", "Second", "Episode").put("IndexNumber", 2).put("ParentIndexNumber", 2),
                            item("e1", "First", "Episode").put("IndexNumber", 1).put("ParentIndexNumber", 2)
                                .put("UserData", JSONObject().put("Played", true).put("PlaybackPositionTicks", 7L)),
                        ) else items()
                        "POST /Sessions/Playing/Progress" -> { reports.add(JSONObject(request.body!!.utf8())); "" }
                        else -> return MockResponse(404, Headers.headersOf(), "")
                    }
                    return MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body)
                }
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
        }

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    private val address get() = "127.0.0.1:${server.port}"

    private fun signIn(password: String = "secret") = runBlocking {
        MediaServerClient.authenticate(address, "ann", password, "dev1", MediaServerProviderType.JELLYFIN)
    }

    @Test
    fun `sign in gives the server name, token and user, and a wrong password fails with the server's status`() {
        val session = signIn().getOrThrow()
        assertEquals(MediaServerProviderType.JELLYFIN, session.provider)
        // The address had no scheme, so the session's serverUrl has http added. The server name
        // comes from the public info call.
        assertEquals("http://$address", session.serverUrl)
        assertEquals("Attic", session.serverName)
        assertEquals("tok", session.accessToken)
        assertEquals("u1", session.userId)
        assertEquals("Ann", session.userName)
        // The failure message carries the 401 status the server returned.
        assertEquals("Jellyfin returned HTTP 401 while trying to sign in.", signIn("wrong").exceptionOrNull()?.message)
    }

    @Test
    fun `libraries, items, collections, continue watching and search come from the server`() = runBlocking {
        val session = signIn().getOrThrow()
        val libraries = MediaServerClient.getLibraries(session).getOrThrow()
        // Only the movies view comes back, with its CollectionType movies mapped to MOVIES.
        assertEquals(listOf("films" to MediaServerLibraryType.MOVIES), libraries.map { it.id to it.type })

        val films = MediaServerClient.getLibraryItems(session, libraries.single()).getOrThrow()
        assertEquals(listOf("Heat"), films.map { it.name })
        assertEquals(MediaServerMediaKind.MOVIE, films.single().kind)
        // RunTimeTicks and Genres pass through unchanged.
        assertEquals(600_000_000L, films.single().runTimeTicks)
        assertEquals(listOf("Crime"), films.single().genres)

        assertEquals(listOf("Trilogy"), MediaServerClient.getCollections(session).getOrThrow().map { it.name })

        val resume = MediaServerClient.getContinueWatching(session).getOrThrow()
        assertEquals(listOf("e2"), resume.map { it.id })
        // Season, episode and position come from ParentIndexNumber, IndexNumber and
        // UserData.PlaybackPositionTicks.
        assertEquals(Triple(1, 2, 50_000_000L), resume.single().let { Triple(it.seasonNumber, it.episodeNumber, it.playbackPositionTicks) })

        assertEquals(listOf("m1"), MediaServerClient.search(session, "heat").getOrThrow().map { it.id })
    }

    @Test
    fun `seasons keep specials and episodes carry their season and watched state`() = runBlocking {
        val session = signIn().getOrThrow()
        val seasons = MediaServerClient.getSeasons(session, "s1").getOrThrow()
        assertEquals(listOf("Specials", "Season 2"), seasons.map { it.name })
        val episodes = MediaServerClient.getEpisodes(session, "s1", "s1-2").getOrThrow()
        // The episodes are sorted by IndexNumber although the server sent them in reverse. Played
        // and position come from UserData, and the episode without UserData counts as not played.
        assertEquals(listOf("First", "Second"), episodes.map { it.name })
        assertEquals(listOf(2, 2), episodes.map { it.seasonNumber })
        assertEquals(listOf(true, false), episodes.map { it.played })
        assertEquals(7L, episodes.first().playbackPositionTicks)
    }

    @Test
    fun `a favourite is added with POST and removed with DELETE`() = runBlocking {
        val session = signIn().getOrThrow()
        // The queue is shared by the class, so it is cleared before this test records methods.
        favourites.clear()
        MediaServerClient.setFavourite(session, "m1", true).getOrThrow()
        MediaServerClient.setFavourite(session, "m1", false).getOrThrow()
        assertEquals(listOf("POST", "DELETE"), favourites.toList())
        // The dispatcher answers 404 for an unknown item, and setFavourite must report that as a
        // failure.
        assertTrue(MediaServerClient.setFavourite(session, "gone", true).isFailure)
    }

    @Test
    fun `playback streams the item statically and progress reaches the server in ticks`() = runBlocking {
        val session = signIn().getOrThrow()
        val source = MediaServerClient.resolvePlaybackSource(session, "m1", "ps1").getOrThrow()
        // The expected address streams the file statically, with the token and device id as query
        // parameters.
        assertEquals("http://$address/Videos/m1/stream?static=true&api_key=tok&deviceId=dev1", source.url)
        assertEquals("DirectPlay", source.playMethod)

        // 1,500 ms must become 15,000,000 ticks, at 10,000 ticks per millisecond.
        MediaServerClient.reportPlaybackProgress(session, MediaServerPlaybackItem(id = "m1", name = "Heat"), "ps1", 1_500L, paused = true)
        // poll waits up to ten seconds, so the assertions do not depend on when the client sends
        // the report. A timeout gives null, and the !! then fails the test.
        val report = reports.poll(10, TimeUnit.SECONDS)!!
        assertEquals("m1", report.getString("ItemId"))
        assertEquals(15_000_000L, report.getLong("PositionTicks"))
        assertEquals(true, report.getBoolean("IsPaused"))
        assertEquals("ps1", report.getString("PlaySessionId"))
    }
}
