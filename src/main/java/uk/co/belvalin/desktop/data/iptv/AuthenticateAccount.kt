package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs on the IO dispatcher, and any exception thrown inside, including a rejected login, comes
 * back as a failed Result rather than propagating.
 */
suspend fun XtreamClient.authenticate(
    serverUrl: String,
    username: String,
    password: String,
): Result<XtreamAccount> = withContext(Dispatchers.IO) {
    runCatching {
        val cleanServerUrl = cleanServerUrl(serverUrl)
        val payload = execute(apiUri(cleanServerUrl, username, password), "account information")
        val root = JSONObject(payload)
        val userInfo = root.optJSONObject("user_info")
            ?: error("The server response did not contain Xtream account information.")
        val serverInfo = root.optJSONObject("server_info")
        // The server may report "auth" either as a number or as a string.
        val authenticated = when (val auth = userInfo.opt("auth")) {
            is Number -> auth.toInt() == 1
            is String -> auth == "1"
            else -> false
        }
        // A missing "auth" or any value other than 1 or "1" counts as a rejection.
        if (!authenticated) {
            error("The IPTV server rejected the username or password.")
        }
        // Reaching here means "auth" was 1, so authenticated is always true. Blank or non-numeric
        // fields fall back to the entered username, "Unknown" or 0.
        XtreamAccount(
            authenticated = true,
            username = cleanString(userInfo.optString("username")) ?: username,
            status = cleanString(userInfo.optString("status")) ?: "Unknown",
            expirationDate = cleanString(userInfo.optString("exp_date")),
            activeConnections = userInfo.optString("active_cons", "0").toIntOrNull() ?: 0,
            maxConnections = userInfo.optString("max_connections", "0").toIntOrNull() ?: 0,
            serverUrl = cleanString(serverInfo?.optString("url")) ?: cleanServerUrl,
            timezone = cleanString(serverInfo?.optString("timezone")),
        )
    }
}
