/*
 * Checks the Emby path of the media server client against a MockWebServer that answers only under
 * /emby. It covers sign-in and the choice between a direct-play source and the server's transcode
 * address. The server starts once for the class in the companion object and is shared by both
 * tests, each of which signs in again.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.net.InetAddress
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
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** An Emby server on 127.0.0.1, answering only under /emby. */
class EmbyMediaServerTest {
    companion object {
        /**
         * Shared by every test; BeforeAll and AfterAll sit in the companion as JvmStatic functions
         * so JUnit 5 can call them.
         */
        private val server = MockWebServer()

        /**
         * Wraps the given sources in a MediaSources array, the shape of a PlaybackInfo reply.
         */
        private fun sources(vararg sources: JSONObject) = JSONObject().put("MediaSources", JSONArray(sources.toList())).toString()

        @JvmStatic @BeforeAll
        fun start() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Routes on method plus path, so another method on the same path, or any path
                    // outside /emby, gets a 404.
                    val body = when (request.method + " " + request.url.encodedPath) {
                        "GET /emby/System/Info/Public" -> JSONObject().put("ServerName", "Den").toString()
                        "POST /emby/Users/AuthenticateByName" ->
                            JSONObject().put("AccessToken", "etok").put("User", JSONObject().put("Id", "eu").put("Name", "Bo")).toString()
                        "POST /emby/Items/m1/PlaybackInfo" -> sources(
                            JSONObject().put("Id", "ms-big").put("SupportsDirectPlay", false).put("Bitrate", 9000)
                                .put("TranscodingUrl", "/videos/m1/master.m3u8"),
                            JSONObject().put("Id", "ms1").put("SupportsDirectPlay", true).put("Bitrate", 5000)
                                .put("Container", "matroska").put("VideoCodec", "hevc"),
                        )
                        "POST /emby/Items/m2/PlaybackInfo" -> sources(
                            JSONObject().put("Id", "ms2").put("SupportsDirectPlay", false)
                                .put("TranscodingUrl", "/videos/m2/master.m3u8?MediaSourceId=ms2"),
                        )
                        else -> return MockResponse(404, Headers.headersOf(), "")
                    }
                    return MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body)
                }
            }
            // Port 0 lets the system pick a free port, which the tests read back through
            // server.port.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
        }

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    private val root get() = "http://127.0.0.1:${server.port}"

    private fun signIn() = runBlocking {
        // The address has no scheme and ends in /emby/, so the client must add http and keep /emby
        // as the base for every later call.
        MediaServerClient.authenticate("127.0.0.1:${server.port}/emby/", "bo", "pw", "dev2", MediaServerProviderType.EMBY).getOrThrow()
    }

    @Test
    fun `sign in goes to the server under emby`() {
        val session = signIn()
        assertEquals(MediaServerProviderType.EMBY, session.provider)
        assertEquals(Triple("etok", "eu", "Bo"), Triple(session.accessToken, session.userId, session.userName))
    }

    @Test
    fun `playback info chooses the direct play source, else the server's transcode`() = runBlocking {
        val session = signIn()
        val direct = MediaServerClient.resolvePlaybackSource(session, "m1", "ps1").getOrThrow()
        assertEquals(
            "$root/emby/Videos/m1/stream.mkv?static=true&MediaSourceId=ms1&PlaySessionId=ps1&DeviceId=dev2&api_key=etok",
            direct.url,
        )
        // The source's hevc codec appears upper-cased in the decision text, and its matroska
        // container gave the .mkv extension in the stream address above.
        assertEquals(Triple("ms1", "DirectPlay", "Windows mpv • HEVC"), Triple(direct.mediaSourceId, direct.playMethod, direct.playbackDecision))

        val transcode = MediaServerClient.resolvePlaybackSource(session, "m2", "ps2").getOrThrow()
        // The relative transcoding URL is joined under /emby. Its own query is kept and the token
        // is appended as api_key.
        assertEquals("$root/emby/videos/m2/master.m3u8?MediaSourceId=ms2&api_key=etok", transcode.url)
        assertEquals("Transcode", transcode.playMethod)
        // A transcode carries no decision text.
        assertNull(transcode.playbackDecision)
    }
}
