/*
 * Persists a media-server session in the user's Java preferences as DPAPI-encrypted,
 * Base64-encoded JSON, and keeps a stable generated device id beside it. save serialises the
 * session, encrypts it and flushes; load reverses each step and returns null if anything fails;
 * clear removes only the session, leaving the device id in place. Every write calls flush so the
 * value reaches the backing store at once.
 */
package uk.co.belvalin.desktop.data.mediaserver

import com.sun.jna.platform.win32.Crypt32Util
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.prefs.Preferences

object WindowsMediaServerCredentialStore {
    private const val SESSION_KEY = "media.server.session.dpapi.v1"
    private const val DEVICE_ID_KEY = "media.server.device.id.v1"
    private val preferences: Preferences = Preferences.userRoot().node("uk/co/belvalin/desktop")

    /**
     * Returns the stored id when present and non-blank; otherwise it generates a prefixed random
     * UUID, stores it and flushes, so later calls return the same value.
     */
    fun deviceId(): String {
        val existing = preferences.get(DEVICE_ID_KEY, null)
        if (!existing.isNullOrBlank()) return existing

        val created = "BelvaLin-Desktop-${UUID.randomUUID()}"
        preferences.put(DEVICE_ID_KEY, created)
        preferences.flush()
        return created
    }

    fun save(session: MediaServerSession) {
        // Optional fields are written as JSONObject.NULL so the key is still present, and load
        // maps a blank value or the text null back to Kotlin null.
        val payload = JSONObject()
            .put("provider", session.provider.name)
            .put("serverUrl", session.serverUrl)
            .put("userId", session.userId)
            .put("userName", session.userName)
            .put("accessToken", session.accessToken)
            .put("deviceId", session.deviceId)
            .put("serverId", session.serverId ?: JSONObject.NULL)
            .put("serverName", session.serverName ?: JSONObject.NULL)
            .put("accountToken", session.accountToken ?: JSONObject.NULL)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)

        // Encrypted with Windows DPAPI before being stored in the user preferences.
        val encrypted = Crypt32Util.cryptProtectData(payload)
        preferences.put(SESSION_KEY, Base64.getEncoder().encodeToString(encrypted))
        preferences.flush()
    }

    fun load(): MediaServerSession? {
        val encoded = preferences.get(SESSION_KEY, null) ?: return null

        // Any failure, such as undecryptable bytes, bad Base64, malformed JSON, a missing required
        // key or an unknown provider name, yields null instead of an exception.
        return runCatching {
            val decrypted = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(encoded))
            val json = JSONObject(String(decrypted, StandardCharsets.UTF_8))
            MediaServerSession(
                provider = MediaServerProviderType.valueOf(json.getString("provider")),
                serverUrl = json.getString("serverUrl"),
                userId = json.getString("userId"),
                userName = json.optString("userName"),
                accessToken = json.getString("accessToken"),
                deviceId = json.getString("deviceId"),
                serverId = json.optString("serverId").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                accountToken = json.optString("accountToken").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                serverName = json.optString("serverName").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
            )
        }.getOrNull()
    }

    fun clear() {
        preferences.remove(SESSION_KEY)
        preferences.flush()
    }
}
