/*
 * Logs a user into an Emby server and turns the reply into a MediaServerSession. Name and password
 * are posted as JSON to Users/AuthenticateByName on the IO dispatcher. The address is normalised
 * and checked before any credentials are sent. Every failure is thrown inside the try and handed
 * back as Result.failure: a bad status, an empty body, unparsable JSON, or a missing token or user
 * id.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.authenticate(
    serverUrl: String,
    username: String,
    password: String,
    deviceId: String,
): Result<MediaServerSession> = withContext(Dispatchers.IO) {
    try {
        // The cleaned address is used for the request and is also stored in the session, so later
        // calls start from the same form.
        val cleanServerUrl = normaliseServerUrl(serverUrl)

        // This runs before the credentials are built, so if it throws, no login request is made.
        checkServer(cleanServerUrl)

        // Only the username is trimmed; the password is sent exactly as typed.
        val body = JSONObject()
            .put("Username", username.trim())
            .put("Pw", password)
            .toString()
            .toRequestBody(jsonMediaType)

        // Only the device id is known before login; the other two header arguments are null here.
        val request = Request.Builder()
            .url("${apiBase(cleanServerUrl)}/Users/AuthenticateByName")
            .header("Accept", "application/json")
            .header(
                "X-Emby-Authorization",
                buildAuthorizationHeader(
                    deviceId,
                    null,
                    null,
                ),
            )
            .post(body)
            .build()

        // use closes the response on every path, including the exceptions thrown inside it.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception(
                    when (response.code) {
                        // For example, a 401 gives the credentials message, a 404 the address
                        // message, and a 500 "Emby returned HTTP 500."
                        400, 401, 403 -> "The Emby username or password was not accepted."
                        404 -> "BelvaLin could not find the Emby login service at this address."
                        else -> "Emby returned HTTP ${response.code}."
                    },
                )
            }

            val rawBody = response.body.string()

            // A blank body is caught here so the caller gets this message rather than a JSON parse
            // error.
            if (rawBody.isBlank()) {
                throw Exception("Emby authenticated but returned an empty response.")
            }

            val json = JSONObject(rawBody)
            // optString gives an empty string for a missing key; the nullable result of
            // cleanString is what the checks below test.
            val accessToken = cleanString(json.optString("AccessToken"))
            val serverId = cleanString(json.optString("ServerId"))
            val user = json.optJSONObject("User")
            val userId = cleanString(user?.optString("Id"))
            // Fall back to the name that was typed in when the server returns none.
            val returnedUsername = cleanString(user?.optString("Name")) ?: username.trim()

            // The token and the user id are both required, while serverId may stay null in the
            // session.
            if (accessToken.isNullOrBlank() || userId.isNullOrBlank()) {
                throw Exception("Emby authenticated but did not return a usable access token.")
            }

            Result.success(
                MediaServerSession(
                    provider = MediaServerProviderType.EMBY,
                    serverUrl = cleanServerUrl,
                    userId = userId,
                    userName = returnedUsername,
                    accessToken = accessToken,
                    deviceId = deviceId,
                    serverId = serverId,
                ),
            )
        }
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
