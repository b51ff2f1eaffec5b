/*
 * Signs a user in to a Jellyfin server by name and password and builds a MediaServerSession from
 * the reply. The normalised URL is computed once and reused for the server check, the login POST,
 * the stored session and the server-name lookup. Any failure ends as a failed Result, and the work
 * runs on the IO dispatcher.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.net.URI
import java.net.http.HttpRequest
import java.nio.charset.StandardCharsets
import java.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun authenticate(
    serverUrl: String,
    username: String,
    password: String,
    deviceId: String,
): Result<MediaServerSession> = withContext(Dispatchers.IO) {
    runCatching {
        val normalised = JellyfinMediaServerProvider.normaliseServerUrl(serverUrl)
        JellyfinMediaServerProvider.checkServer(normalised)

        // The username is trimmed here and again in the fallback display name, while the password
        // is sent exactly as typed.
        val body = JSONObject()
            .put("Username", username.trim())
            .put("Pw", password)
            .toString()

        val request = HttpRequest.newBuilder(
            URI.create("$normalised/Users/AuthenticateByName")
        )
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Authorization", JellyfinMediaServerProvider.authorizationHeader(deviceId, null))
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build()

        val response = JellyfinMediaServerProvider.send(request)
        // Each status outside 2xx gets its own message, and error throws, which runCatching turns
        // into a failed Result. For example, 401 gives the credentials message and 500 gives
        // "Jellyfin returned HTTP 500 while signing in."
        if (response.statusCode() !in 200..299) {
            error(
                when (response.statusCode()) {
                    400, 401, 403 -> "The Jellyfin username or password was not accepted."
                    404 -> "BelvaLin could not find the Jellyfin login service at this address."
                    else -> "Jellyfin returned HTTP ${response.statusCode()} while signing in."
                }
            )
        }

        val root = JSONObject(response.body())
        // A missing User object leaves user null, so the user id check fails and the display name
        // falls back to the trimmed username.
        val user = root.optJSONObject("User")
        val accessToken = JellyfinMediaServerProvider.clean(root.optString("AccessToken"))
            ?: error("Jellyfin authenticated but did not return an access token.")
        val userId = JellyfinMediaServerProvider.clean(user?.optString("Id"))
            ?: error("Jellyfin authenticated but did not return a user id.")

        MediaServerSession(
            provider = JellyfinMediaServerProvider.type,
            serverUrl = normalised,
            userId = userId,
            userName = JellyfinMediaServerProvider.clean(user?.optString("Name")) ?: username.trim(),
            accessToken = accessToken,
            deviceId = deviceId,
            serverId = JellyfinMediaServerProvider.clean(root.optString("ServerId")),
            serverName = JellyfinMediaServerProvider.loadServerName(normalised),
        )
    }
}
