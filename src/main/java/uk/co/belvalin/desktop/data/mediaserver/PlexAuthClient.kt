/*
 * Links this app to a Plex account with a short PIN code, finds the account's Plex Media Servers,
 * and builds a MediaServerSession for one of them. createLinkPin posts a PIN to plex.tv, and
 * checkLinkPin returns null until the account token is available, so it can be called again until
 * then. discoverServers takes that token, lists the account's servers and probes their connection
 * URLs, and createSession or createSessionForServer checks that the chosen URL answers before
 * fetching the user profile. Every public call runs on Dispatchers.IO, shares one OkHttpClient and
 * returns failures inside a Result rather than throwing.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object PlexAuthClient {
    // A run can point plex.tv elsewhere (such as a stand-in on 127.0.0.1) with -Dbelvalin.plex.tv.url.
    private val PLEX_TV_BASE = System.getProperty("belvalin.plex.tv.url", "https://plex.tv").trimEnd('/')
    /**
     * Built from the same base as the API calls, so overriding the system property also moves this
     * link address.
     */
    val LINK_URL = "$PLEX_TV_BASE/link"

    private const val PRODUCT_NAME = "BelvaLin"

    /**
     * One client serves both plex.tv and server probes, so each unreachable connection candidate
     * can block a discovery for up to the 12-second connect timeout.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Posts a non-strong PIN request and keeps the returned id and code, upper-cased. expiresIn
     * falls back to 300 when absent and is raised to at least 60, so a reply of 30 becomes 60.
     * HTTP errors, bad JSON and a missing id or code all end up as a failed Result.
     */
    suspend fun createLinkPin(clientIdentifier: String): Result<PlexLinkPin> = withContext(Dispatchers.IO) {
        runCatching {
            // Product, version and client identifier travel both in this form body and in the
            // headers below.
            val body = FormBody.Builder()
                .add("strong", "false")
                .add("X-Plex-Product", PRODUCT_NAME)
                .add("X-Plex-Version", "0.2.0-beta")
                .add("X-Plex-Client-Identifier", clientIdentifier)
                .build()
            val request = Request.Builder()
                .url("$PLEX_TV_BASE/api/v2/pins")
                .header("Accept", "application/json")
                .header("X-Plex-Product", PRODUCT_NAME)
                .header("X-Plex-Version", "0.2.0-beta")
                .header("X-Plex-Client-Identifier", clientIdentifier)
                .post(body)
                .build()
            val json = executeObject(request)
            // The -1 default makes a missing id fail the check that follows.
            val id = json.optLong("id", -1L)
            val code = json.optString("code").trim()
            if (id <= 0L || code.isBlank()) {
                throw IOException("Plex did not return a valid link code.")
            }
            PlexLinkPin(
                id = id,
                code = code.uppercase(),
                expiresInSeconds = json.optInt("expiresIn", 300).coerceAtLeast(60)
            )
        }
    }

    /**
     * A successful Result holding null means no token yet, because a missing key, a JSON null, a
     * blank string or the literal text "null" all map to null. A failed Result means the request
     * itself went wrong, so a caller can tell a pending link from an error.
     */
    suspend fun checkLinkPin(pin: PlexLinkPin, clientIdentifier: String): Result<String?> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = "$PLEX_TV_BASE/api/v2/pins/${pin.id}"
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("code", pin.code)
                    .build()
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("X-Plex-Product", PRODUCT_NAME)
                    .header("X-Plex-Version", "0.2.0-beta")
                    .header("X-Plex-Client-Identifier", clientIdentifier)
                    .get()
                    .build()
                val json = executeObject(request)
                if (json.isNull("authToken")) {
                    null
                } else {
                    json.optString("authToken")
                        .trim()
                        .takeIf { token -> token.isNotBlank() && !token.equals("null", ignoreCase = true) }
                }
            }
        }

    /**
     * Asks plex.tv for every resource on the account, including HTTPS and relay connections, and
     * keeps only servers that have a machine identifier. Each kept server gets the first
     * connection URL that passes validateServerConnection, or an unverified fallback. Servers left
     * with no URL at all are dropped.
     */
    suspend fun discoverServers(accountToken: String, clientIdentifier: String): Result<List<PlexServerOption>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = "$PLEX_TV_BASE/api/v2/resources"
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("includeHttps", "1")
                    .addQueryParameter("includeRelay", "1")
                    .build()
                val request = plexTvRequestBuilder(
                    url = url.toString(),
                    clientIdentifier = clientIdentifier,
                    token = accountToken
                )
                    .get()
                    .build()
                // The list built from these resources is finally ordered owned servers first, then
                // local ones, then by lower-cased name.
                val resources = executeArray(request)
                (0 until resources.length()).mapNotNull { index ->
                    val resource = resources.optJSONObject(index) ?: return@mapNotNull null
                    val product = resource.optString("product")
                    val provides = resource.optString("provides")
                    // A resource counts as a server by its product name or by a "server" entry in
                    // the comma-separated provides list, so "client,server" qualifies.
                    val isPlexServer = product.equals("Plex Media Server", ignoreCase = true) ||
                        provides.split(',').any { provider -> provider.trim().equals("server", ignoreCase = true) }
                    if (!isPlexServer) return@mapNotNull null

                    val machineIdentifier = resource.optString("clientIdentifier").trim()
                    if (machineIdentifier.isBlank()) return@mapNotNull null
                    // A per-resource token is preferred, and a missing, null, blank or "null"
                    // value falls back to the account token.
                    val resourceToken = if (resource.isNull("accessToken")) {
                        accountToken
                    } else {
                        resource.optString("accessToken")
                            .trim()
                            .takeIf { token -> token.isNotBlank() && !token.equals("null", ignoreCase = true) }
                            ?: accountToken
                    }

                    val connections = resource.optJSONArray("connections") ?: JSONArray()

                    // Local first, then non-relay, then non-https before https.
                    val sortedConnections = (0 until connections.length())
                        .mapNotNull { connectionIndex -> connections.optJSONObject(connectionIndex) }
                        .sortedWith(
                            compareByDescending<JSONObject> { it.optBoolean("local", false) }
                                .thenBy { it.optBoolean("relay", false) }
                                .thenBy { it.optString("protocol").equals("https", ignoreCase = true) }
                        )
                    // Holds the first URL that answered a probe and whether it came from a local
                    // connection.
                    var workingUrl: String? = null
                    var workingLocal = false
                    for (connection in sortedConnections) {
                        val local = connection.optBoolean("local", false)
                        val candidateUrls = buildList {
                            if (local) {
                                val address = connection.optString("address").trim()
                                val port = connection.optInt("port", 32400)
                                if (isPrivateIpv4Address(address) && port in 1..65535) {
                                    add("http://$address:$port")
                                }
                            }
                            connection.optString("uri").trim().trimEnd('/')
                                .takeIf { it.isNotBlank() }
                                ?.let(::add)
                        }.distinct()
                        // Probes run one after another and stop at the first candidate that
                        // answers, so their order follows the connection sort above.
                        val validUrl = candidateUrls.firstOrNull { candidate ->
                            validateServerConnection(candidate, resourceToken, clientIdentifier)
                        }
                        if (validUrl != null) {
                            workingUrl = validUrl
                            workingLocal = local
                            break
                        }
                    }

                    // When no probe succeeded, the uri of the best-sorted connection is kept
                    // unverified. A server with no connections, or with a blank uri there, is
                    // dropped at the next step.
                    if (workingUrl == null) {
                        val fallback = sortedConnections.firstOrNull()
                        workingUrl = fallback?.optString("uri")?.trim()?.trimEnd('/')
                            ?.takeIf { it.isNotBlank() }
                        workingLocal = fallback?.optBoolean("local", false) ?: false
                    }

                    val selectedUrl = workingUrl ?: return@mapNotNull null
                    PlexServerOption(
                        name = resource.optString("name").trim().ifBlank { "Plex Media Server" },
                        machineIdentifier = machineIdentifier,
                        serverUrl = selectedUrl,
                        accessToken = resourceToken,
                        ownerId = if (resource.isNull("ownerId")) {
                            null
                        } else {
                            // The owner id is kept as text, and blank or "null" values become
                            // null.
                            resource.optString("ownerId").trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        },
                        owned = resource.optBoolean("owned", false),
                        local = workingLocal
                    )
                }.sortedWith(
                    compareByDescending<PlexServerOption> { it.owned }
                        .thenByDescending { it.local }
                        .thenBy { it.name.lowercase() }
                )
            }
        }

    /**
     * Runs discovery, then picks the server whose machine identifier matches the preference. When
     * there is no preference or no match, it falls back to the first listed server, which is an
     * owned one whenever any exists. A discovery failure is rethrown by getOrThrow and caught
     * again by the outer runCatching.
     */
    suspend fun createSession(
        accountToken: String,
        clientIdentifier: String,
        preferredMachineIdentifier: String? = null
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        runCatching {
            val servers = discoverServers(accountToken, clientIdentifier).getOrThrow()
            if (servers.isEmpty()) {
                throw IOException("No Plex Media Server was found on this Plex account. Make sure the server is claimed and online.")
            }
            val server = preferredMachineIdentifier?.let { machineIdentifier ->
                servers.firstOrNull { option -> option.machineIdentifier == machineIdentifier }
            } ?: servers.first()
            createSessionForServerInternal(
                accountToken = accountToken,
                clientIdentifier = clientIdentifier,
                server = server
            )
        }
    }

    /**
     * Skips discovery for a server the caller already holds, but still re-checks that its URL
     * answers.
     */
    suspend fun createSessionForServer(
        accountToken: String,
        clientIdentifier: String,
        server: PlexServerOption
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        runCatching {
            createSessionForServerInternal(
                accountToken = accountToken,
                clientIdentifier = clientIdentifier,
                server = server
            )
        }
    }

    /**
     * The profile is read with the account token, while the session's accessToken is the server's
     * token, and both are stored. A blank user id falls back to the owner id, then to the machine
     * identifier.
     */
    private fun createSessionForServerInternal(
        accountToken: String,
        clientIdentifier: String,
        server: PlexServerOption
    ): MediaServerSession {
        if (!validateServerConnection(server.serverUrl, server.accessToken, clientIdentifier)) {
            throw IOException(
                "BelvaLin could not reach ${server.name}. Make sure the Plex server is online and reachable from this device."
            )
        }
        val user = getUserProfile(accountToken, clientIdentifier)
        return MediaServerSession(
            provider = MediaServerProviderType.PLEX,
            serverUrl = server.serverUrl,
            userId = user.userId.ifBlank { server.ownerId ?: server.machineIdentifier },
            userName = user.userName.ifBlank { "Plex" },
            accessToken = server.accessToken,
            deviceId = clientIdentifier,
            serverId = server.machineIdentifier,
            accountToken = accountToken,
            serverName = server.name
        )
    }

    /**
     * The id is read with opt and converted with toString, so a numeric or string id both become
     * text. The name is the first non-blank of username, title and email. Errors here throw,
     * unlike the server probe.
     */
    private fun getUserProfile(accountToken: String, clientIdentifier: String): PlexUserProfile {
        val request = plexTvRequestBuilder(
            url = "$PLEX_TV_BASE/api/v2/user",
            clientIdentifier = clientIdentifier,
            token = accountToken
        )
            .get()
            .build()
        val json = executeObject(request)
        return PlexUserProfile(
            userId = if (json.has("id")) json.opt("id")?.toString().orEmpty().trim() else "",
            userName = listOf(json.optString("username"), json.optString("title"), json.optString("email"))
                .firstOrNull { it.isNotBlank() }
                ?.trim()
                .orEmpty()
        )
    }

    private fun isPrivateIpv4Address(address: String): Boolean {
        val octets = address.split('.').mapNotNull { part -> part.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false
        return when {
            octets[0] == 10 -> true
            octets[0] == 172 && octets[1] in 16..31 -> true
            octets[0] == 192 && octets[1] == 168 -> true
            else -> false
        }
    }

    /**
     * Returns true only for a 2xx reply to library/sections. A bad URL, a refused connection or a
     * timeout all become false, and the method never throws.
     */
    private fun validateServerConnection(
        serverUrl: String,
        serverToken: String,
        clientIdentifier: String
    ): Boolean {
        return runCatching {
            val request = plexServerRequestBuilder(
                url = "${serverUrl.trimEnd('/')}/library/sections",
                clientIdentifier = clientIdentifier,
                token = serverToken
            )
                .get()
                .build()
            httpClient.newCall(request).execute().use { response -> response.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * The token header is added only when a non-blank token is given, so the same builder serves
     * both signed and unsigned plex.tv calls.
     */
    private fun plexTvRequestBuilder(
        url: String,
        clientIdentifier: String,
        token: String? = null
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("X-Plex-Product", PRODUCT_NAME)
        .header("X-Plex-Version", "0.2.0-beta")
        .header("X-Plex-Platform", "Windows")
        .header("X-Plex-Device", "PC")
        .header("X-Plex-Client-Identifier", clientIdentifier)
        .apply {
            if (!token.isNullOrBlank()) {
                header("X-Plex-Token", token)
            }
        }

    /**
     * Unlike the plex.tv builder, this one always sends the token, because server probes need one.
     */
    private fun plexServerRequestBuilder(
        url: String,
        clientIdentifier: String,
        token: String
    ): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("X-Plex-Product", PRODUCT_NAME)
        .header("X-Plex-Version", "0.2.0-beta")
        .header("X-Plex-Platform", "Windows")
        .header("X-Plex-Device", "PC")
        .header("X-Plex-Client-Identifier", clientIdentifier)
        .header("X-Plex-Token", token)

    /**
     * Reads the whole body before checking the status so an error message can carry its first 180
     * characters. A non-2xx status, an empty body or JSON that is not an object all throw, and
     * use() closes the response in every case.
     */
    private fun executeObject(request: Request): JSONObject {
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                val bodyPreview = if (body.isNotBlank()) {
                    ": ${body.take(180)}"
                } else {
                    ""
                }
                throw IOException("Plex returned HTTP ${response.code}$bodyPreview")
            }
            if (body.isBlank()) throw IOException("Plex returned an empty response.")
            JSONObject(body)
        }
    }

    /**
     * An empty body gives an empty array here rather than an error. A top-level array is used as
     * it is, an object is searched for a "resources" or "MediaContainer" array, and any other text
     * yields no resources.
     */
    private fun executeArray(request: Request): JSONArray {
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                val bodyPreview = if (body.isNotBlank()) {
                    ": ${body.take(180)}"
                } else {
                    ""
                }
                throw IOException("Plex returned HTTP ${response.code}$bodyPreview")
            }
            if (body.isBlank()) return@use JSONArray()
            val trimmed = body.trim()
            when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    root.optJSONArray("resources")
                        ?: root.optJSONArray("MediaContainer")
                        ?: JSONArray()
                }
                else -> JSONArray()
            }
        }
    }

    /**
     * Blank fields mean the profile lacked them, and createSessionForServerInternal substitutes
     * defaults.
     */
    private data class PlexUserProfile(
        val userId: String,
        val userName: String
    )
}
