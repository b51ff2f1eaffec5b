/*
 * Keeps one or more Xtream logins, plus which one is active, in the per-user Java Preferences
 * node. The login list is serialized as a JSON array, encrypted with Windows DPAPI through JNA's
 * Crypt32Util and stored as Base64. saveCredentials and removeCredentials read the whole list
 * through loadAllCredentials, change it in memory and rewrite it with writeAccounts, which also
 * sets the active id and flushes. On a read, when the list key is absent, an older single-login
 * key is converted into the list form and then deleted.
 */
package uk.co.belvalin.desktop.data.iptv

import com.sun.jna.platform.win32.Crypt32Util
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.prefs.Preferences

object WindowsSecureCredentialStore {
    private const val LEGACY_IPTV_KEY = "iptv.credentials.dpapi.v1"
    private const val IPTV_ACCOUNTS_KEY = "iptv.credentials.dpapi.v2"
    private const val ACTIVE_ACCOUNT_ID_KEY = "iptv.credentials.active.id.v2"
    /**
     * All three keys live in this one node, so clear and writeAccounts can reset state by removing
     * keys here.
     */
    private val preferences = Preferences.userRoot().node("uk/co/belvalin/desktop")

    /**
     * This always makes the saved login active, and it finds an existing entry by server and
     * username only, because no id is passed.
     */
    fun save(credentials: XtreamCredentials) {
        saveCredentials(
            serverUrl = credentials.serverUrl,
            username = credentials.username,
            password = credentials.password,
            displayName = null,
            accountId = null,
            makeActive = true
        )
    }

    fun saveCredentials(
        serverUrl: String,
        username: String,
        password: String,
        displayName: String? = null,
        accountId: String? = null,
        makeActive: Boolean = true
    ): StoredXtreamCredentials {
        val normalizedServer = normalizeServer(serverUrl)
        val normalizedUsername = username.trim()
        val currentAccounts = loadAllCredentials().toMutableList()
        // When accountId is given, only the id is searched. indexOfFirst returns -1 rather than
        // null, so the identity search runs only when accountId is null. An unknown id gives -1,
        // getOrNull yields null and the login is appended under that requested id.
        val existingIndex = accountId
            ?.let { requestedId -> currentAccounts.indexOfFirst { account -> account.id == requestedId } }
            ?: currentAccounts.indexOfFirst { account ->
                sameAccountIdentity(account.serverUrl, account.username, normalizedServer, normalizedUsername)
            }
        val existing = currentAccounts.getOrNull(existingIndex)
        // The id keeps the existing one, then the requested one, then a fresh UUID. A blank or
        // null displayName keeps the existing name, so a name cannot be cleared through this
        // method.
        val storedAccount = StoredXtreamCredentials(
            id = existing?.id ?: accountId ?: UUID.randomUUID().toString(),
            serverUrl = normalizedServer,
            username = normalizedUsername,
            password = password,
            displayName = displayName?.trim()?.takeIf { name -> name.isNotBlank() } ?: existing?.displayName
        )

        if (existingIndex >= 0) {
            currentAccounts[existingIndex] = storedAccount
        } else {
            currentAccounts.add(storedAccount)
        }
        // After the insert, any other entry with the same server and username (ignoring case) is
        // dropped. For example, renaming entry A to B's server and user by id removes B.
        currentAccounts.removeAll { account ->
            account.id != storedAccount.id && sameAccountIdentity(
                account.serverUrl,
                account.username,
                storedAccount.serverUrl,
                storedAccount.username
            )
        }
        val currentActiveId = loadActiveAccountId()
        // The new login wins when makeActive is set. Otherwise the old active id is kept only if
        // it survived the dedupe, else the first entry is used.
        val activeId = when {
            makeActive -> storedAccount.id
            currentActiveId != null && currentAccounts.any { account -> account.id == currentActiveId } -> currentActiveId
            else -> currentAccounts.firstOrNull()?.id
        }
        writeAccounts(currentAccounts, activeId)
        return storedAccount
    }

    fun load(): XtreamCredentials? {
        val account = loadCredentials() ?: return null
        return XtreamCredentials(
            serverUrl = account.serverUrl,
            username = account.username,
            password = account.password
        )
    }

    fun loadCredentials(): StoredXtreamCredentials? {
        val accounts = loadAllCredentials()
        if (accounts.isEmpty()) return null
        val activeId = loadActiveAccountId()
        // A missing or stale active id falls back to the first stored login.
        return accounts.firstOrNull { account -> account.id == activeId } ?: accounts.first()
    }

    fun loadAllCredentials(): List<StoredXtreamCredentials> {
        val encoded = preferences.get(IPTV_ACCOUNTS_KEY, null)
        if (!encoded.isNullOrBlank()) {
            // A decrypt or JSON failure yields an empty list and does not fall back to the older
            // key. A later save would then write a list holding only the new login.
            return runCatching { parseAccounts(decrypt(encoded)) }.getOrDefault(emptyList())
        }
        return migrateLegacyCredentials()
    }

    fun loadActiveAccountId(): String? = preferences.get(ACTIVE_ACCOUNT_ID_KEY, null)?.takeIf { id -> id.isNotBlank() }

    fun setActiveAccount(accountId: String): Boolean {
        // This check can trigger legacy migration, so a freshly migrated id is accepted.
        if (loadAllCredentials().none { account -> account.id == accountId }) return false
        preferences.put(ACTIVE_ACCOUNT_ID_KEY, accountId)
        preferences.flush()
        return true
    }

    fun removeCredentials(accountId: String) {
        val remaining = loadAllCredentials().filterNot { account -> account.id == accountId }
        val currentActiveId = loadActiveAccountId()
        // The active id survives only if it is not the removed login and still exists.
        val nextActive = currentActiveId
            ?.takeIf { activeId -> activeId != accountId && remaining.any { account -> account.id == activeId } }
            ?: remaining.firstOrNull()?.id
        writeAccounts(remaining, nextActive)
    }

    fun clear() {
        preferences.remove(IPTV_ACCOUNTS_KEY)
        preferences.remove(ACTIVE_ACCOUNT_ID_KEY)
        preferences.remove(LEGACY_IPTV_KEY)
        preferences.flush()
    }

    private fun migrateLegacyCredentials(): List<StoredXtreamCredentials> {
        val encoded = preferences.get(LEGACY_IPTV_KEY, null) ?: return emptyList()
        val legacyAccount = runCatching {
            val json = JSONObject(decrypt(encoded))
            StoredXtreamCredentials(
                id = UUID.randomUUID().toString(),
                serverUrl = normalizeServer(json.getString("serverUrl")),
                username = json.getString("username").trim(),
                password = json.getString("password"),
                displayName = null
            )
        }.getOrNull() ?: return emptyList()

        // Writing at once fixes the random id. Without this, each read would mint a new id. If
        // decryption fails, the older key is left untouched.
        writeAccounts(listOf(legacyAccount), legacyAccount.id)
        return listOf(legacyAccount)
    }

    private fun writeAccounts(accounts: List<StoredXtreamCredentials>, activeAccountId: String?) {
        // An empty list removes all keys, so removing the last login has the same result as clear.
        if (accounts.isEmpty()) {
            preferences.remove(IPTV_ACCOUNTS_KEY)
            preferences.remove(ACTIVE_ACCOUNT_ID_KEY)
            preferences.remove(LEGACY_IPTV_KEY)
            preferences.flush()
            return
        }

        val array = JSONArray()
        accounts.forEach { account ->
            array.put(
                JSONObject()
                    .put("id", account.id)
                    .put("serverUrl", account.serverUrl)
                    .put("username", account.username)
                    .put("password", account.password)
                    .put("displayName", account.displayName ?: JSONObject.NULL)
            )
        }
        preferences.put(IPTV_ACCOUNTS_KEY, encrypt(array.toString()))
        if (activeAccountId != null) {
            preferences.put(ACTIVE_ACCOUNT_ID_KEY, activeAccountId)
        } else {
            preferences.remove(ACTIVE_ACCOUNT_ID_KEY)
        }
        // The older key is deleted on every successful write, so migration can happen at most
        // once.
        preferences.remove(LEGACY_IPTV_KEY)
        preferences.flush()
    }

    private fun parseAccounts(jsonText: String): List<StoredXtreamCredentials> {
        val array = JSONArray(jsonText)
        val accounts = mutableListOf<StoredXtreamCredentials>()
        for (index in 0 until array.length()) {
            val json = array.optJSONObject(index) ?: continue
            val serverUrl = normalizeServer(json.optString("serverUrl"))
            val username = json.optString("username").trim()
            val password = json.optString("password")
            // Incomplete entries are skipped silently rather than failing the whole list.
            if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) continue
            accounts += StoredXtreamCredentials(
                id = json.optString("id").trim().ifBlank { legacyStableId(serverUrl, username) },
                serverUrl = serverUrl,
                username = username,
                password = password,
                displayName = json.optString("displayName").trim().takeIf { name -> name.isNotBlank() && name != "null" }
            )
        }
        return accounts
    }

    private fun encrypt(plainText: String): String {
        val bytes = plainText.toByteArray(StandardCharsets.UTF_8)
        // DPAPI output can only be decrypted under the same Windows user. Base64 turns the bytes
        // into a string that Preferences can store.
        return Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(bytes))
    }

    private fun decrypt(encoded: String): String {
        val bytes = Base64.getDecoder().decode(encoded)
        return String(Crypt32Util.cryptUnprotectData(bytes), StandardCharsets.UTF_8)
    }

    private fun normalizeServer(serverUrl: String): String = serverUrl.trim().trimEnd('/')

    private fun sameAccountIdentity(
        firstServer: String,
        firstUsername: String,
        secondServer: String,
        secondUsername: String
    ): Boolean =
        normalizeServer(firstServer).equals(normalizeServer(secondServer), ignoreCase = true) &&
            firstUsername.trim().equals(secondUsername.trim(), ignoreCase = true)

    private fun legacyStableId(serverUrl: String, username: String): String {
        val source = "${normalizeServer(serverUrl).lowercase()}|${username.trim().lowercase()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte) }.take(32)
    }
}
