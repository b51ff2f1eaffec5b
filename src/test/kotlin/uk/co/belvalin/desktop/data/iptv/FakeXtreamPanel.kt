/*
 * Runs a MockWebServer on a free loopback port that acts as an Xtream panel for the tests. Its
 * dispatcher rejects wrong credentials, builds a key from the path, action and id, records the key
 * in requests, and answers from bodies. The tests fill bodies before or during a test and read
 * requests to see what the program fetched. close() stops the server.
 */
package uk.co.belvalin.desktop.data.iptv

import java.net.InetAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers

/**
 * An Xtream panel on 127.0.0.1 for the tests. It checks the credentials and answers player_api.php
 * and xmltv.php from [bodies], keyed by action ("account" without one, "xmltv" for the guide),
 * optionally with ":<category_id or stream_id>"; an action without a body gets HTTP 500. Each panel
 * has its own account name, so the repositories' caches never mix two tests.
 */
class FakeXtreamPanel : AutoCloseable {
    /**
     * nanoTime makes the name unique per panel, so per-account caches and state files stay apart.
     */
    val username = "viewer-${System.nanoTime()}"
    /**
     * The space and the slash force the program to percent-encode the password in stream URLs.
     */
    val password = "pa ss/1"
    /**
     * Concurrent maps and lists, because the dispatcher reads bodies and appends to requests on
     * server threads while the test thread changes them.
     */
    val bodies = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    init {
        bodies["account"] = """{"user_info":{"auth":1,"username":"$username","status":"Active","exp_date":"1767225600",
            "active_cons":"1","max_connections":2},"server_info":{"timezone":"Europe/London"}}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.url
                // Wrong credentials get HTTP 200 with auth 0, not an HTTP error, so the client has
                // to read the body to see the rejection.
                if (url.queryParameter("username") != username || url.queryParameter("password") != password) {
                    return MockResponse(200, Headers.headersOf(), """{"user_info":{"auth":0}}""")
                }
                // category_id wins over stream_id when both are present; with neither, the key is
                // the action alone.
                val action = if (url.encodedPath == "/xmltv.php") "xmltv" else url.queryParameter("action") ?: "account"
                val key = listOfNotNull(action, url.queryParameter("category_id") ?: url.queryParameter("stream_id")).joinToString(":")
                requests += key
                // The specific key is tried first, then the bare action. For example,
                // "get_live_streams:1" falls back to the body for "get_live_streams".
                val body = bodies[key] ?: bodies[action] ?: return MockResponse(500, Headers.headersOf(), "")
                return MockResponse(200, Headers.headersOf(), body)
            }
        }
        // Port 0 lets the system pick a free port, so panels in parallel or nested tests never
        // clash.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * The trailing slash is trimmed, so callers can append paths such as "/live/..." directly.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Signs in as the program does and builds the session from the account the panel reports. */
    fun session(): XtreamSession =
        XtreamSession(url, username, password, runBlocking { XtreamClient.authenticate(url, username, password) }.getOrThrow())

    override fun close() = server.close()

    companion object {
        // Formats epoch seconds as an XMLTV timestamp in UTC; 0 gives "19700101000000 +0000".
        fun xmlTvTime(epochSeconds: Long): String =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(epochSeconds))
    }
}
