/*
 * Checks an HTTPS JSON manifest for a newer installer, downloads it into a per-version cache
 * folder, verifies its SHA-256 and starts it as a process. Compose mutable state carries the
 * results to the UI. checkForUpdates must run first because it sets availableUpdate, which
 * downloadUpdate reads, and the path downloadUpdate returns is what launchInstaller runs. Network
 * and file work runs on Dispatchers.IO. State is written back in the caller's context, except
 * download progress, which is posted to the AWT event queue. Dismissals are stored in user
 * Preferences as a version and an expiry time.
 */
package uk.co.belvalin.desktop.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.EventQueue
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.prefs.Preferences
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the updater's state for the UI; the status doubles as a busy flag that keeps checks and
 * downloads from overlapping.
 */
class BelvaLinUpdateManager {
    /**
     * CHECKING and DOWNLOADING mark work in progress; both public suspend methods return early
     * while one of them is set.
     */
    var status by mutableStateOf(BelvaLinUpdateStatus.IDLE)
        private set

    var availableUpdate by mutableStateOf<BelvaLinUpdateInfo?>(null)
        private set

    /**
     * Fraction from 0 to 1; it only moves during a download when a size is known from the response
     * header or the manifest.
     */
    var downloadProgress by mutableStateOf(0f)
        private set

    var lastMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Whether the UI should show the update prompt; set by checks, by failures and by
     * dismissNotification.
     */
    var notificationVisible by mutableStateOf(false)
        private set

    /**
     * The snooze entries live here, so a dismissal survives restarts.
     */
    private val preferences: Preferences = Preferences.userRoot().node("uk/co/belvalin/desktop/updates")
    /**
     * The same client serves both the manifest and the installer; NORMAL redirects are followed,
     * but not from HTTPS to HTTP.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(12))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    /**
     * Last installer verified in this session; downloadUpdate re-hashes it before reusing it.
     */
    private var downloadedInstaller: Path? = null

    /**
     * Manual checks report every outcome in status and lastMessage. Automatic checks stay silent
     * and fall back to IDLE when there is no update or an error.
     */
    suspend fun checkForUpdates(manual: Boolean = false) {
        // Returns without touching any state while a check or download is already running.
        if (status == BelvaLinUpdateStatus.CHECKING || status == BelvaLinUpdateStatus.DOWNLOADING) {
            return
        }

        val manifestUrl = BelvaLinBuildInfo.updateManifestUrl
        // Both the manifest URL and the download base must be HTTPS with a host, or nothing is
        // fetched.
        if (!manifestUrl.isSecureUrl() || !BelvaLinBuildInfo.updateDownloadBaseUrl.isSecureUrl()) {
            if (manual) {
                status = BelvaLinUpdateStatus.ERROR
                lastMessage = "The update feed is not configured for HTTPS."
            }
            return
        }

        status = BelvaLinUpdateStatus.CHECKING
        lastMessage = if (manual) "Checking for updates…" else null
        // runCatching turns I/O errors, HTTP errors and manifest validation failures into one
        // Result, so all of them reach onFailure.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val request = HttpRequest.newBuilder(URI.create(manifestUrl))
                    .timeout(Duration.ofSeconds(20))
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "BelvaLin-Windows/${BelvaLinBuildInfo.version}")
                    .GET()
                    .build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                // A non-2xx reply becomes an exception whose message a manual check shows in
                // lastMessage.
                if (response.statusCode() !in 200..299) {
                    error("Update service returned HTTP ${response.statusCode()}")
                }
                parseManifest(response.body())
            }
        }

        result.onSuccess { update ->
            if (!isNewerVersion(update.version, BelvaLinBuildInfo.version)) {
                availableUpdate = null
                status = if (manual) BelvaLinUpdateStatus.UP_TO_DATE else BelvaLinUpdateStatus.IDLE
                lastMessage = if (manual) {
                    "You're running the latest ${BelvaLinBuildInfo.updateChannel} build."
                } else {
                    null
                }
                notificationVisible = false
                return
            }

            availableUpdate = update
            status = BelvaLinUpdateStatus.AVAILABLE
            lastMessage = "BelvaLin ${update.version} is available."
            // A dismissed notification stays hidden for that version until the snooze expires.
            val snoozedVersion = preferences.get(KEY_SNOOZED_VERSION, "")
            val snoozedUntil = preferences.getLong(KEY_SNOOZED_UNTIL, 0L)
            // Example: 1.3.0 was snoozed until T. An automatic check before T that finds a
            // non-mandatory 1.3.0 keeps the prompt hidden, but 1.3.1 shows it at once.
            notificationVisible = manual || update.mandatory || update.version != snoozedVersion ||
                System.currentTimeMillis() >= snoozedUntil
        }.onFailure { error ->
            availableUpdate = null
            notificationVisible = false
            status = if (manual) BelvaLinUpdateStatus.ERROR else BelvaLinUpdateStatus.IDLE
            lastMessage = if (manual) error.message ?: "BelvaLin could not check for updates." else null
        }
    }

    /**
     * Mandatory updates are never snoozed, so the next check shows them again.
     */
    fun dismissNotification() {
        val update = availableUpdate
        notificationVisible = false
        if (update != null && !update.mandatory) {
            preferences.put(KEY_SNOOZED_VERSION, update.version)
            preferences.putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + SNOOZE_MS)
        }
    }

    fun showAvailableUpdate() {
        if (availableUpdate != null) {
            notificationVisible = true
        }
    }

    /**
     * Returns the verified installer path, or null when there is no update, a download is already
     * running, or the download fails.
     */
    suspend fun downloadUpdate(): Path? {
        val update = availableUpdate ?: return null
        if (status == BelvaLinUpdateStatus.DOWNLOADING) {
            return null
        }
        // A failure here is reported as ERROR and shown, even though nothing was fetched.
        if (!update.installerUrl.isTrustedInstallerUrl()) {
            status = BelvaLinUpdateStatus.ERROR
            lastMessage = "The update installer URL is not from the trusted BelvaLin download location."
            notificationVisible = true
            return null
        }

        // In-session fast path: the previous file is reused only if its hash still matches this
        // update.
        downloadedInstaller?.takeIf { it.isRegularFile() }?.let { path ->
            if (withContext(Dispatchers.IO) { path.sha256() }.equals(update.sha256, ignoreCase = true)) {
                status = BelvaLinUpdateStatus.READY
                downloadProgress = 1f
                return path
            }
        }

        status = BelvaLinUpdateStatus.DOWNLOADING
        lastMessage = "Downloading BelvaLin ${update.version}…"
        downloadProgress = 0f
        notificationVisible = true
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // Files go to a folder per sanitized version under the local cache root.
                val targetDirectory = updateDirectory(update.version)
                Files.createDirectories(targetDirectory)
                val targetName = installerFilename(update.installerUrl, update.version)
                val target = targetDirectory.resolve(targetName)
                // The download is written under a temporary name and only takes the final name
                // after it passes verification.
                val partial = targetDirectory.resolve("$targetName.download")

                // A complete file left by an earlier run is reused when its hash matches;
                // otherwise it is deleted.
                if (target.isRegularFile()) {
                    if (target.sha256().equals(update.sha256, ignoreCase = true)) {
                        return@runCatching target
                    }
                    Files.deleteIfExists(target)
                }
                // Any leftover partial file is removed so the download starts clean.
                Files.deleteIfExists(partial)

                val request = HttpRequest.newBuilder(URI.create(update.installerUrl))
                    .timeout(Duration.ofMinutes(10))
                    .header("Accept", "application/octet-stream")
                    .header("User-Agent", "BelvaLin-Windows/${BelvaLinBuildInfo.version}")
                    .GET()
                    .build()
                // The body is streamed so progress can be reported while the file is written.
                val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
                if (response.statusCode() !in 200..299) {
                    // Closing the unread body releases the connection before the exception is
                    // thrown.
                    response.body().close()
                    error("Update download returned HTTP ${response.statusCode()}")
                }

                // Uses the header length if it is positive, else the manifest's sizeBytes, else
                // -1, which turns progress updates off.
                val contentLength = response.headers().firstValueAsLong("Content-Length")
                    .orElse(-1L)
                    .takeIf { it > 0 }
                    ?: update.sizeBytes
                    ?: -1L
                response.body().buffered().use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                        var copied = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            if (contentLength > 0) {
                                // Example: 50 MB copied of 100 MB gives 0.5. The clamp keeps the
                                // value at 1 if the server sends more than it announced.
                                val progress = (copied.toDouble() / contentLength).coerceIn(0.0, 1.0).toFloat()
                                // This loop runs on an IO thread, so the state write is posted to
                                // the AWT event thread.
                                EventQueue.invokeLater { downloadProgress = progress }
                            }
                        }
                    }
                }

                // Hashing happens after both streams are closed, so every byte has been flushed to
                // disk.
                val actual = partial.sha256()
                if (!actual.equals(update.sha256, ignoreCase = true)) {
                    Files.deleteIfExists(partial)
                    error("The downloaded update failed its SHA-256 integrity check.")
                }
                // The target name only ever holds a verified file. Filesystems without atomic
                // moves fall back to a plain replacing move.
                try {
                    Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
                }
                target
            }
        }

        // Success records the path for reuse; failure shows the error through the notification.
        return result.fold(
            onSuccess = { path ->
                downloadedInstaller = path
                status = BelvaLinUpdateStatus.READY
                downloadProgress = 1f
                lastMessage = "BelvaLin ${update.version} is ready to install."
                path
            },
            onFailure = { error ->
                status = BelvaLinUpdateStatus.ERROR
                lastMessage = error.message ?: "BelvaLin could not download the update."
                notificationVisible = true
                null
            }
        )
    }

    /**
     * Starts the installer from its own folder without waiting for it. Returns false and sets
     * ERROR if the file is missing or cannot be started.
     */
    fun launchInstaller(installer: Path): Boolean {
        if (!installer.isRegularFile()) {
            status = BelvaLinUpdateStatus.ERROR
            lastMessage = "The downloaded update installer could not be found."
            return false
        }
        return runCatching {
            ProcessBuilder(installer.toAbsolutePath().toString())
                .directory(installer.parent.toFile())
                .start()
        }.onFailure { error ->
            status = BelvaLinUpdateStatus.ERROR
            lastMessage = error.message ?: "BelvaLin could not start the update installer."
            notificationVisible = true
        }.isSuccess
    }

    /**
     * Throws on a missing required key or on any rule broken below; the runCatching in
     * checkForUpdates turns that into a failed check.
     */
    private fun parseManifest(body: String): BelvaLinUpdateInfo {
        val json = JSONObject(body)
        // A manifest without schemaVersion is treated as version 1.
        val schemaVersion = json.optInt("schemaVersion", 1)
        require(schemaVersion == 1) { "Unsupported update manifest version: $schemaVersion" }

        val version = json.getString("version").trim()
        // A missing channel defaults to the build's channel; any channel given must match it,
        // ignoring case.
        val channel = json.optString("channel", BelvaLinBuildInfo.updateChannel).trim()
        val installerUrl = json.getString("installerUrl").trim()
        // Lowercased here, so the hex check below only needs to allow lowercase digits.
        val sha256 = json.getString("sha256").trim().lowercase()
        require(version.isNotBlank()) { "Update manifest has no version." }
        require(channel.equals(BelvaLinBuildInfo.updateChannel, ignoreCase = true)) {
            "Update channel '$channel' does not match '${BelvaLinBuildInfo.updateChannel}'."
        }
        require(installerUrl.isTrustedInstallerUrl()) {
            "Update manifest installer URL is outside the trusted BelvaLin download location."
        }
        require(sha256.matches(Regex("^[0-9a-f]{64}$"))) { "Update manifest SHA-256 is invalid." }

        // Blank entries are dropped, and a missing array gives an empty list.
        val notes = buildList {
            json.optJSONArray("releaseNotes")?.let { array ->
                for (index in 0 until array.length()) {
                    val note = array.optString(index).trim()
                    if (note.isNotBlank()) add(note)
                }
            }
        }

        // Non-positive sizes and blank dates become null, so later code only has to test for null.
        return BelvaLinUpdateInfo(
            version = version,
            channel = channel,
            installerUrl = installerUrl,
            sha256 = sha256,
            sizeBytes = json.optLong("sizeBytes", -1L).takeIf { it > 0L },
            publishedAt = json.optString("publishedAt").trim().takeIf { it.isNotBlank() },
            releaseNotes = notes,
            mandatory = json.optBoolean("mandatory", false)
        )
    }

    /**
     * The cache root is LOCALAPPDATA when it is set, else the home directory. Example: version
     * "1.4.0+b/7" becomes the folder name "1.4.0_b_7".
     */
    private fun updateDirectory(version: String): Path {
        val cacheRoot = System.getenv("LOCALAPPDATA")
            ?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.home")
        val safeVersion = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return Path.of(cacheRoot, "BelvaLin", "updates", safeVersion)
    }

    /**
     * Takes the last segment of the URL path, without the query, when it ends in .exe; otherwise
     * builds a name from the version.
     */
    private fun installerFilename(url: String, version: String): String =
        runCatching { Path.of(URI.create(url).path).fileName?.toString() }
            .getOrNull()
            ?.takeIf { it.endsWith(".exe", ignoreCase = true) }
            ?: "BelvaLin-$version-Windows-x64-Setup.exe"

    /**
     * Produces 64 lowercase hex characters, the same form parseManifest stores, so the two can be
     * compared directly.
     */
    private fun Path.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        return md.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Malformed URLs count as insecure, not as errors.
     */
    private fun String.isSecureUrl(): Boolean = runCatching {
        val uri = URI.create(this)
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
    }.getOrDefault(false)

    // The installer must be an .exe under the configured HTTPS download base (same host and port).
    private fun String.isTrustedInstallerUrl(): Boolean = runCatching {
        // Normalizing removes dot segments, so "/dl/../x.exe" cannot slip past the prefix check.
        // The added slash means a base of "/dl" accepts "/dl/a.exe" but rejects "/dlx/a.exe". An
        // absent port is -1, so an explicit :443 does not match a base that omits it.
        val candidate = URI.create(this).normalize()
        val base = URI.create(BelvaLinBuildInfo.updateDownloadBaseUrl).normalize()
        candidate.scheme.equals("https", ignoreCase = true) &&
            base.scheme.equals("https", ignoreCase = true) &&
            candidate.host.equals(base.host, ignoreCase = true) &&
            candidate.port == base.port &&
            candidate.path.startsWith(base.path.orEmpty().trimEnd('/') + "/") &&
            candidate.path.endsWith(".exe", ignoreCase = true)
    }.getOrDefault(false)

    private fun isNewerVersion(candidate: String, current: String): Boolean =
        compareVersions(candidate, current) > 0

    /**
     * When either string does not parse, the versions are compared as plain text, ignoring case.
     */
    private fun compareVersions(left: String, right: String): Int {
        val leftVersion = ParsedVersion.parse(left)
        val rightVersion = ParsedVersion.parse(right)
        if (leftVersion != null && rightVersion != null) {
            return leftVersion.compareTo(rightVersion)
        }
        return left.compareTo(right, ignoreCase = true)
    }

    /**
     * Fields are compared in declaration order, so stage only decides between versions with equal
     * major, minor and patch.
     */
    private data class ParsedVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val stage: Int,
        val stageNumber: Int
    ) : Comparable<ParsedVersion> {
        override fun compareTo(other: ParsedVersion): Int = compareValuesBy(
            this,
            other,
            ParsedVersion::major,
            ParsedVersion::minor,
            ParsedVersion::patch,
            ParsedVersion::stage,
            ParsedVersion::stageNumber
        )

        companion object {
            // Accepts forms such as "v1.2.3", "1.2.3-beta.2" and "1.2.3rc1"; anything else makes
            // parse return null.
            private val pattern = Regex(
                """^v?(\d+)\.(\d+)\.(\d+)(?:[-.]?(alpha|beta|rc)(?:[-.]?(\d+))?)?$""",
                RegexOption.IGNORE_CASE
            )

            // Example: "1.2.3-rc1" parses to (1,2,3,2,1) and "1.2.3" to (1,2,3,3,0), so the
            // release is newer than the candidate.
            fun parse(value: String): ParsedVersion? {
                val match = pattern.matchEntire(value.trim()) ?: return null
                val stageName = match.groupValues[4].lowercase()
                // Releases without a pre-release suffix sort after alpha, beta and rc.
                val stage = when (stageName) {
                    "alpha" -> 0
                    "beta" -> 1
                    "rc" -> 2
                    else -> 3
                }
                // A stage without a number gets 0, so "1.0.0-beta" ranks the same as
                // "1.0.0-beta.0".
                return ParsedVersion(
                    major = match.groupValues[1].toInt(),
                    minor = match.groupValues[2].toInt(),
                    patch = match.groupValues[3].toInt(),
                    stage = stage,
                    stageNumber = match.groupValues[5].toIntOrNull() ?: 0
                )
            }
        }
    }

    companion object {
        private const val KEY_SNOOZED_VERSION = "snoozed.version"
        private const val KEY_SNOOZED_UNTIL = "snoozed.until"
        /**
         * 86,400,000 ms, which is one day.
         */
        private const val SNOOZE_MS = 24L * 60L * 60L * 1000L
    }
}
