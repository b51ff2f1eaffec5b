/*
 * Checks the Plex path against one MockWebServer that plays both plex.tv and a Plex Media Server.
 * It covers the link PIN, server discovery and session creation, the Accounts helpers that chain
 * these into an active session, and then library browsing and the choice between direct play and
 * transcode. The server's address goes into the belvalin.plex.tv.url system property so
 * PlexAuthClient sends its plex.tv calls here. Account calls must carry the account token and
 * server calls the server token, so a mix-up shows up as a 401.
 */
package uk.co.belvalin.desktop.data.mediaserver

import androidx.compose.runtime.mutableStateOf
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.ui.screens.activatePlexServer
import uk.co.belvalin.desktop.ui.screens.awaitPlexLinkToken
import uk.co.belvalin.desktop.ui.screens.discoverPlexServers

/** plex.tv (reached through belvalin.plex.tv.url) and a Plex Media Server, both on one 127.0.0.1 server. */
class PlexMediaServerTest {
    companion object {
        private val server = MockWebServer()
        /**
         * Counts PIN polls: the first poll gets a null authToken and later ones the account token,
         * so a caller must poll more than once. It is atomic because the dispatcher runs on the
         * server's threads.
         */
        private val pinPolls = AtomicInteger()
        private fun root() = "http://127.0.0.1:${server.port}"

        /**
         * metadata wraps items as MediaContainer.Metadata, and hub nests them one level deeper
         * inside a single Hub; these are the two reply shapes the client reads.
         */
        private fun metadata(vararg items: JSONObject) =
            JSONObject().put("MediaContainer", JSONObject().put("Metadata", JSONArray(items.toList()))).toString()
        private fun hub(vararg items: JSONObject) =
            JSONObject().put("MediaContainer", JSONObject().put("Hub", JSONArray().put(JSONObject().put("Metadata", JSONArray(items.toList()))))).toString()
        private fun video(key: String, type: String, title: String) = JSONObject().put("ratingKey", key).put("type", type).put("title", title)

        @JvmStatic @BeforeAll
        fun start() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.url.encodedPath
                    val token = request.headers["X-Plex-Token"]
                    // PIN calls need no token. Other /api/v2 paths need the account token acct,
                    // and every other path needs the server token srvtok; anything else gets 401.
                    if (!path.startsWith("/api/v2/pins") && token != (if (path.startsWith("/api/v2")) "acct" else "srvtok")) {
                        return MockResponse(401, Headers.headersOf(), "")
                    }
                    val body = when (request.method + " " + path) {
                        "POST /api/v2/pins" -> JSONObject().put("id", 42).put("code", "abcd").put("expiresIn", 30).toString()
                        "GET /api/v2/pins/42" -> JSONObject().put("authToken", if (pinPolls.incrementAndGet() < 2) JSONObject.NULL else "acct").toString()
                        "GET /api/v2/user" -> JSONObject().put("id", 7).put("username", "ann").toString()
                        "GET /api/v2/resources" -> JSONArray()
                            .put(JSONObject().put("product", "Plex Web").put("provides", "client").put("clientIdentifier", "web"))
                            .put(JSONObject().put("product", "Plex Media Server").put("clientIdentifier", "srv1").put("name", "Attic")
                                .put("accessToken", "srvtok").put("owned", true).put("connections", JSONArray()
                                    .put(JSONObject().put("uri", "${root()}/offline").put("local", true))
                                    .put(JSONObject().put("uri", root()).put("local", false))))
                            .toString()
                        "GET /library/sections" -> JSONObject().put("MediaContainer", JSONObject().put("Directory", JSONArray()
                            .put(JSONObject().put("key", "2").put("type", "show").put("title", "TV"))
                            .put(JSONObject().put("key", "3").put("type", "artist").put("title", "Music"))
                            .put(JSONObject().put("key", "1").put("type", "movie").put("title", "Films")))).toString()
                        "GET /library/sections/1/all" -> metadata(video("10", "movie", "Heat").put("duration", 600_000).put("viewOffset", 1_000))
                        "GET /library/sections/1/collections" -> metadata(video("40", "collection", "Heists").put("childCount", 1))
                        "GET /library/sections/2/collections", "GET /library/sections/3/collections" -> metadata()
                        "GET /library/collections/40/children" -> metadata(video("10", "movie", "Heat"))
                        "GET /playlists" -> metadata(
                            video("20", "", "Mix").put("playlistType", "video").put("leafCount", 2),
                            video("21", "", "Songs").put("playlistType", "audio"),
                        )
                        "GET /playlists/20/items" -> metadata(video("10", "movie", "Heat"))
                        "GET /hubs/continueWatching" -> hub(
                            video("30", "episode", "Pilot").put("grandparentTitle", "Show").put("parentIndex", 1).put("index", 2)
                                .put("viewOffset", 60_000).put("duration", 1_200_000),
                            video("10", "movie", "Heat").put("viewOffset", 0).put("duration", 600_000),
                        )
                        "GET /hubs/search" -> if (request.url.queryParameter("query") == "heat") hub(video("10", "movie", "Heat"), video("p1", "person", "Al")) else hub()
                        "GET /library/metadata/10" -> metadata(video("10", "movie", "Heat").put("Media", JSONArray().put(JSONObject()
                            .put("id", 55).put("videoCodec", "h264").put("container", "mkv").put("width", 1920).put("height", 1080)
                            .put("Part", JSONArray().put(JSONObject().put("id", 66).put("key", "/library/parts/66/file.mkv"))))))
                        "GET /library/metadata/11" -> metadata(video("11", "movie", "Unknown"))
                        else -> return MockResponse(404, Headers.headersOf(), "")
                    }
                    return MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body)
                }
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // Set in start, which runs before any test, so PlexAuthClient reads this address from
            // its first use.
            System.setProperty("belvalin.plex.tv.url", root())
        }

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    private val base get() = root()
    /**
     * A ready-made session holding the server token, so the browsing and playback tests call the
     * server without the PIN flow.
     */
    private val session get() = MediaServerSession(MediaServerProviderType.PLEX, base, "7", "ann", "srvtok", "client1")

    @Test
    fun `a link PIN is created and polled until plex tv gives the account token`() = runBlocking {
        assertEquals("$base/link", PlexAuthClient.LINK_URL)
        val pin = PlexAuthClient.createLinkPin("client1").getOrThrow()
        // The code comes back upper-cased and the expiry as 60, though the server sent lower case
        // and 30.
        assertEquals(PlexLinkPin(42, "ABCD", 60), pin)
        // The first poll sees a null authToken and yields null; the second yields the account
        // token.
        assertNull(PlexAuthClient.checkLinkPin(pin, "client1").getOrThrow())
        assertEquals("acct", PlexAuthClient.checkLinkPin(pin, "client1").getOrThrow())
    }

    @Test
    fun `servers come from resources with the first reachable connection, and a session is made for one`() = runBlocking {
        val servers = PlexAuthClient.discoverServers("acct", "client1").getOrThrow()
        // The web client is skipped, and the remote connection, the first that answers, becomes
        // the server address with local set to false.
        assertEquals(listOf(PlexServerOption("Attic", "srv1", base, "srvtok", null, owned = true, local = false)), servers)

        // The session adds the account's user id and name from /api/v2/user, plus the server's
        // client identifier, the account token and the server name.
        val linked = PlexAuthClient.createSessionForServer("acct", "client1", servers.single()).getOrThrow()
        assertEquals(
            MediaServerSession(MediaServerProviderType.PLEX, base, "7", "ann", "srvtok", "client1", "srv1", "acct", "Attic"),
            linked,
        )
    }

    @Test
    fun `the Accounts link polls the PIN until plex tv links it and ends in a session on the chosen server`() = runBlocking {
        // Reset so the link helper first sees a null token and must keep polling, whatever test
        // ran before.
        pinPolls.set(0)
        val error = mutableStateOf<String?>(null)
        val pin = PlexAuthClient.createLinkPin("client1").getOrThrow()
        val token = awaitPlexLinkToken(pin, "client1", error)!!
        val servers = mutableStateOf<List<PlexServerOption>>(emptyList())
        val picker = mutableStateOf(false)
        val busy = mutableStateOf(true)
        discoverPlexServers(token, "client1", servers, picker, error, busy)
        val state = BelvaLinDesktopState()
        try {
            // Expected to leave a session on state with the server and account details, close the
            // picker, clear busy and leave no error.
            activatePlexServer(token, servers.value.single(), "client1", busy, mutableStateOf(null), error, state, picker, mutableStateOf(true))
            assertEquals(listOf("Attic", "ann", "acct"), state.mediaServerSession?.let { listOf(it.serverName, it.userName, it.accountToken) })
            assertEquals(listOf(false, false, null), listOf(picker.value, busy.value, error.value))
        } finally {
            pinPolls.set(0)
            WindowsMediaServerCredentialStore.clear()
        }
    }

    @Test
    fun `sections, items, collections, playlists, continue watching and search come from the server`() = runBlocking {
        val libraries = MediaServerClient.getLibraries(session).getOrThrow()
        // The music section is left out, and Films comes before TV although the server lists TV
        // first.
        assertEquals(listOf("Films" to MediaServerLibraryType.MOVIES, "TV" to MediaServerLibraryType.TV_SHOWS), libraries.map { it.name to it.type })

        val films = MediaServerClient.getLibraryItems(session, libraries.first()).getOrThrow()
        assertEquals(listOf("10"), films.map { it.id })
        // A 600,000 ms runtime and a 1,000 ms offset become 6,000,000,000 and 10,000,000 ticks, at
        // 10,000 ticks per ms.
        assertEquals(6_000_000_000L to 10_000_000L, films.single().runTimeTicks to films.single().playbackPositionTicks)

        val collections = MediaServerClient.getCollections(session).getOrThrow()
        // childCount 1 passes through; the dispatcher answers empty collection lists for the two
        // other sections.
        assertEquals(listOf("Heists" to 1), collections.map { it.name to it.childCount })
        assertEquals(listOf("Heat"), MediaServerClient.getCollectionItems(session, collections.single()).getOrThrow().map { it.name })

        val playlists = MediaServerClient.getPlaylists(session).getOrThrow()
        assertEquals(listOf("Mix"), playlists.map { it.name })
        assertEquals(listOf("Heat"), MediaServerClient.getPlaylistItems(session, playlists.single()).getOrThrow().map { it.name })

        val resume = MediaServerClient.getContinueWatching(session).getOrThrow().single()
        // The type is reported capitalised as Episode, and the show name comes from
        // grandparentTitle.
        assertEquals(listOf("30", "Episode", "Show"), listOf(resume.id, resume.type, resume.seriesName))
        // 60,000 ms and 1,200,000 ms become 600,000,000 and 12,000,000,000 ticks.
        assertEquals(600_000_000L to 12_000_000_000L, resume.playbackPositionTicks to resume.runTimeTicks)

        assertEquals(listOf("Heat"), MediaServerClient.search(session, "heat").getOrThrow().map { it.name })
    }

    @Test
    fun `a known part plays directly with the HLS transcode as fallback, otherwise the transcode plays`() = runBlocking {
        val direct = MediaServerClient.resolvePlaybackSource(session, "10", "ps1").getOrThrow()
        // The direct address is the part key on the server root, with the token, client identifier
        // and product as query parameters.
        assertEquals("$base/library/parts/66/file.mkv?X-Plex-Token=srvtok&X-Plex-Client-Identifier=client1&X-Plex-Product=BelvaLin", direct.url)
        // Part id 66 becomes the media source id, and the decision text joins codec, container and
        // frame size from the Media entry.
        assertEquals(listOf("66", "DirectPlay", "H264 • MKV • 1920x1080 • Direct Play", "Transcode"),
            listOf(direct.mediaSourceId, direct.playMethod, direct.playbackDecision, direct.fallbackPlayMethod))
        val hls = direct.fallbackUrl!!.toHttpUrl()
        // The HLS fallback goes to the universal transcoder. Its query names the item by its
        // metadata path, turns off direct stream, and carries the play session id and token.
        assertEquals(listOf("video", ":", "transcode", "universal", "start.m3u8"), hls.pathSegments)
        assertEquals(listOf("/library/metadata/10", "hls", "0", "ps1", "srvtok"),
            listOf("path", "protocol", "directStream", "session", "X-Plex-Token").map { hls.queryParameter(it) })

        // Item 11 has no Media part, so the transcode becomes the main address and no fallback is
        // given.
        val transcode = MediaServerClient.resolvePlaybackSource(session, "11", "ps2").getOrThrow()
        assertEquals("Transcode", transcode.playMethod)
        assertEquals("/library/metadata/11", transcode.url.toHttpUrl().queryParameter("path"))
        assertNull(transcode.fallbackUrl)
    }
}
