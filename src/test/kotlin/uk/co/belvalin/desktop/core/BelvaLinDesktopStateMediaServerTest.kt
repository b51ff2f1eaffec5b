/*
 * Drives BelvaLinDesktopState through a whole media-server session against a MockWebServer. Its
 * dispatcher answers the endpoints the state calls and checks the token header. It keeps a
 * favourites set that a POST can change, and queues the bodies of playing reports for the test
 * thread to read. The single test runs in order. It connects and checks the saved session and
 * every row, then plays a resume item and checks its start and duration. It then toggles a
 * favourite, and finally disconnects and checks that everything is cleared. The session is saved
 * through WindowsMediaServerCredentialStore, so the test clears that store first.
 */
package uk.co.belvalin.desktop.core

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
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
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.mediaserver.MediaServerProviderType
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore

/** The media-server jobs of the state against a Jellyfin-shaped server on 127.0.0.1. */
class BelvaLinDesktopStateMediaServerTest {
    /**
     * A thread-safe set, because the dispatcher runs on the server's threads. It starts with m1
     * only, so the first favourites row holds one movie.
     */
    private val favourites = ConcurrentHashMap.newKeySet<String>().apply { add("m1") }
    /**
     * Lets the test thread wait for a playing report posted on a server thread.
     */
    private val playingReports = LinkedBlockingQueue<JSONObject>()
    /**
     * Insertion-ordered, so the favourites reply lists m1 before m2 whatever order the set holds
     * them in.
     */
    private val movies = mapOf("m1" to "Heat", "m2" to "Ronin")

    /**
     * Wraps the given items in the object with an Items array that every list reply uses.
     */
    private fun items(vararg items: JSONObject) = JSONObject().put("Items", JSONArray(items.toList())).toString()
    private fun item(id: String, name: String, type: String) = JSONObject().put("Id", id).put("Name", name).put("Type", type)

    /**
     * Built and started during construction, so each test instance gets its own server with its
     * own dispatcher state.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.url
                val path = url.encodedPath
                // Any request other than the /System paths and the login must carry the token the
                // login returns, or it gets 401. The test therefore also checks that the state
                // sends the token after connecting.
                if (request.headers["X-Emby-Token"] != "tok" && !path.startsWith("/System") && !path.endsWith("AuthenticateByName")) {
                    return MockResponse(401, Headers.headersOf(), "")
                }
                // Routes on method plus path only; the query string matters only inside the /Items
                // branch.
                val body = when (request.method + " " + path) {
                    "GET /System/Info/Public" -> JSONObject().put("ServerName", "Attic").toString()
                    "POST /Users/AuthenticateByName" -> {
                        // Parses the JSON the state posts; the password field is named Pw.
                        val sent = JSONObject(request.body!!.utf8())
                        // Any other user name or password gets 401, the failure a wrong login must
                        // surface.
                        if (sent.getString("Username") != "ann" || sent.getString("Pw") != "secret") return MockResponse(401, Headers.headersOf(), "")
                        // The token returned here is the one the header check above expects, and
                        // the user id fixes the /Users/u1/Items path.
                        JSONObject().put("AccessToken", "tok").put("User", JSONObject().put("Id", "u1").put("Name", "Ann")).toString()
                    }
                    "GET /UserViews" -> items(item("films", "Films", "CollectionFolder").put("CollectionType", "movies"),
                        item("shows", "Shows", "CollectionFolder").put("CollectionType", "tvshows"))
                    "GET /Items" -> when {
                        // Checked in order. A box-set query gives the collections row, a favourite
                        // filter the favourites, and a sort by creation date the recently added
                        // row. Any other query gets an empty list.
                        url.queryParameter("IncludeItemTypes") == "BoxSet" -> items(item("b1", "Trilogy", "BoxSet"))
                        // Built from the favourites set at request time, so the reply changes once
                        // the favourite POST has added m2.
                        url.queryParameter("Filters") == "IsFavorite" ->
                            items(*movies.filterKeys { it in favourites }.map { (id, name) -> item(id, name, "Movie") }.toTypedArray())
                        url.queryParameter("SortBy") == "DateCreated" -> items(item("m2", "Ronin", "Movie"))
                        else -> items()
                    }
                    "GET /Shows/NextUp" -> items(item("e3", "Third", "Episode").put("SeriesName", "Show"))
                    "GET /Users/u1/Items" -> items(item("e2", "Pilot", "Episode").put("SeriesName", "Show").put("RunTimeTicks", 27_000_000_000L)
                        .put("UserData", JSONObject().put("PlaybackPositionTicks", 50_000_000L)))
                    "POST /UserFavoriteItems/m2" -> { favourites += "m2"; "{}" }
                    "POST /Sessions/Playing" -> { playingReports += JSONObject(request.body!!.utf8()); "" }
                    "POST /Sessions/Playing/Stopped" -> ""
                    else -> return MockResponse(404, Headers.headersOf(), "")
                }
                // Every matched route answers 200 with a JSON content type; the POST routes return
                // "{}" or an empty body.
                return MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body)
            }
        }
        // Binds to the loopback interface on port 0, letting the OS pick a free port. server.url
        // builds addresses from the port actually chosen.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * A fresh state for each test instance, released in close.
     */
    private val state = BelvaLinDesktopState()

    @AfterEach
    fun close() {
        // Runs after the test even when it fails, closing the state before the server it talks to.
        state.close()
        server.close()
    }

    @Test
    fun `connecting fills the rows and saves the session, a resume item plays from its ticks, favourites toggle and disconnect clears it`() = runBlocking {
        // Clears stored credentials so that the later load can only return what this connect
        // saved.
        WindowsMediaServerCredentialStore.clear()
        // getOrThrow turns a failed connect into a test failure that carries its exception.
        state.connectMediaServer(MediaServerProviderType.JELLYFIN, server.url("/").toString(), "ann", "secret").getOrThrow()
        val session = state.mediaServerSession!!
        assertEquals("Ann", session.userName)
        // Connecting must save the session, and loading it back must give an equal value.
        assertEquals(session, WindowsMediaServerCredentialStore.load())
        assertTrue(state.sources.single { it.type == MediaSourceType.JELLYFIN }.connected)
        // The rows, in the order checked, are libraries, collections, continue watching,
        // favourites, recently added and next up, each filled from its own route.
        assertEquals(listOf(listOf("Films", "Shows"), listOf("Trilogy"), listOf("Pilot"), listOf("Heat"), listOf("Ronin"), listOf("Third")),
            listOf(state.mediaServerLibraries.map { it.name }, state.mediaServerCollections.map { it.name },
                state.mediaServerContinueWatching.map { it.name }, state.mediaServerFavourites.map { it.name },
                state.mediaServerRecentlyAdded.map { it.name }, state.mediaServerNextUp.map { it.name }))

        // The single continue-watching item is the episode whose stored position is 50,000,000
        // ticks within a run of 27,000,000,000.
        state.playMediaServerResumeItem(state.mediaServerContinueWatching.single())
        val request = state.playbackSession!!.request
        // Ticks are divided by 10,000 to get milliseconds. 50,000,000 therefore gives a 5,000 ms
        // start, and 27,000,000,000 gives a 2,700,000 ms duration hint.
        assertEquals(5_000L to 2_700_000L, request.startPositionMs to request.durationHintMs)
        // The stream URL must sit under this server's /Videos/e2/stream path.
        assertTrue(request.url.startsWith(server.url("/Videos/e2/stream").toString()))
        // The engine's title is the series name, while the playback session keeps the episode's
        // own name.
        assertEquals("Show" to "Pilot", state.playerEngine.state.title to state.playbackSession!!.mediaServerItem!!.name)
        // Waits up to ten seconds for the playing report, which may arrive after the play call
        // returns. Its position is given in ticks and must equal the stored resume point.
        assertEquals(50_000_000L, playingReports.poll(10, TimeUnit.SECONDS)!!.getLong("PositionTicks"))

        // Toggling m2, the recently added movie, returns true and sends the POST that adds m2 to
        // the favourites set.
        assertTrue(state.toggleMediaServerFavourite(state.mediaServerRecentlyAdded.single()))
        // The favourites row now lists both movies, in the order the server returns them.
        assertEquals(listOf("Heat", "Ronin"), state.mediaServerFavourites.map { it.name })

        // Disconnecting must clear the session, drop the playback session and remove the stored
        // credentials.
        state.disconnectMediaServer()
        assertNull(state.mediaServerSession)
        assertNull(state.playbackSession)
        assertNull(WindowsMediaServerCredentialStore.load())
        // Adding the lists together checks that three rows are empty with a single assertion.
        assertEquals(emptyList<Any>(), state.mediaServerLibraries + state.mediaServerContinueWatching + state.mediaServerFavourites)
    }
}
