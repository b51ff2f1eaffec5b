/*
 * Drives BelvaLinUpdateManager against a MockWebServer started once for the class, which serves a
 * JSON manifest at /feed/beta.json and fixed installer bytes under /downloads/. Each test swaps
 * the shared manifest through offer, builds a fresh manager, calls checkForUpdates(manual = true)
 * and, where it downloads, downloadUpdate. It then checks the status, the offered update, the
 * message and the files left in the user's home.
 */
package uk.co.belvalin.desktop.update

import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The update feed on 127.0.0.1, at the address the test build's belvalin-version.properties names. */
class BelvaLinUpdateManagerTest {
    companion object {
        private val server = MockWebServer()
        @Volatile private var manifest = JSONObject()
        private val installer = "installer bytes".toByteArray()

        @JvmStatic @BeforeAll
        fun startFeed() {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            // Replacing the JVM default SSLContext makes clients that use the default trust this
            // self-signed certificate, for the rest of the JVM.
            SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslContext())
            server.dispatcher = object : Dispatcher() {
                // Matching is on the encoded path alone, and any other path, including other
                // channels' feeds, gets an empty 404.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                    "/feed/beta.json" -> MockResponse(200, Headers.headersOf(), manifest.toString())
                    "/downloads/BelvaLin-Setup.exe" -> MockResponse.Builder().body(Buffer().write(installer)).build()
                    else -> MockResponse(404, Headers.headersOf(), "")
                }
            }
            // The port is read from the build's manifest URL, so the URL must name an explicit
            // port, since URI.port is -1 otherwise.
            server.start(InetAddress.getByName("127.0.0.1"), URI(BelvaLinBuildInfo.updateManifestUrl).port)
        }

        @JvmStatic @AfterAll
        fun stopFeed() = server.close()
    }

    /**
     * The defaults give a valid beta offer whose digest matches the served bytes, and the blank
     * second note lets the first test check that blank notes are dropped.
     */
    private fun offer(version: String, channel: String = "beta", sha256: String = sha256(installer),
                      installerUrl: String = "${BelvaLinBuildInfo.updateDownloadBaseUrl}BelvaLin-Setup.exe") {
        manifest = JSONObject().put("schemaVersion", 1).put("version", version).put("channel", channel)
            .put("installerUrl", installerUrl).put("sha256", sha256)
            .put("releaseNotes", listOf("Faster guide", " ")).put("sizeBytes", installer.size)
    }

    /**
     * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * This resolves under the real user.home, and nothing here deletes what the downloads leave
     * there.
     */
    private fun updateFolder(version: String): Path = Path.of(System.getProperty("user.home"), "BelvaLin", "updates", version)

    @Test
    fun `a manual check offers a newer version with its notes`() = runBlocking {
        offer("0.3.1-beta")
        val manager = BelvaLinUpdateManager()
        manager.checkForUpdates(manual = true)
        assertEquals(BelvaLinUpdateStatus.AVAILABLE, manager.status)
        assertEquals("0.3.1-beta", manager.availableUpdate?.version)
        assertEquals(listOf("Faster guide"), manager.availableUpdate?.releaseNotes)
        assertTrue(manager.notificationVisible)
    }

    @Test
    fun `an older or equal version is not offered`() = runBlocking {
        // Together with the test name, these expect the build's own version to rank at or above
        // each one: an equal version, an alpha2 pre-release, and a lower patch.
        for (version in listOf("0.3.0-beta", "0.3.0-alpha2", "0.2.9")) {
            offer(version)
            val manager = BelvaLinUpdateManager()
            manager.checkForUpdates(manual = true)
            assertEquals(BelvaLinUpdateStatus.UP_TO_DATE, manager.status, version)
            assertNull(manager.availableUpdate)
        }
    }

    @Test
    fun `a manifest for another channel or an installer off the download base is refused`() = runBlocking {
        // Each pair breaks one rule: another channel, a path off the download base, or a .msi
        // name. Each must give ERROR even though 9.0.0 is newer.
        for ((channel, url) in listOf(
            "stable" to "${BelvaLinBuildInfo.updateDownloadBaseUrl}BelvaLin-Setup.exe",
            "beta" to BelvaLinBuildInfo.updateDownloadBaseUrl.replace("/downloads/", "/elsewhere/") + "BelvaLin-Setup.exe",
            "beta" to "${BelvaLinBuildInfo.updateDownloadBaseUrl}BelvaLin-Setup.msi",
        )) {
            offer("9.0.0", channel = channel, installerUrl = url)
            val manager = BelvaLinUpdateManager()
            manager.checkForUpdates(manual = true)
            assertEquals(BelvaLinUpdateStatus.ERROR, manager.status, url)
            assertNull(manager.availableUpdate)
        }
    }

    @Test
    fun `the installer is downloaded and its digest checked`() = runBlocking {
        offer("0.4.0")
        val manager = BelvaLinUpdateManager()
        manager.checkForUpdates(manual = true)
        val path = manager.downloadUpdate()
        assertEquals(BelvaLinUpdateStatus.READY, manager.status)
        assertEquals(updateFolder("0.4.0").resolve("BelvaLin-Setup.exe"), path)
        assertTrue(installer.contentEquals(Files.readAllBytes(path!!)))
    }

    @Test
    fun `a wrong digest fails and leaves no installer behind`() = runBlocking {
        // The digest has the right length but does not match the installer, so only the digest
        // comparison can reject it.
        offer("0.5.0", sha256 = "0".repeat(64))
        val manager = BelvaLinUpdateManager()
        manager.checkForUpdates(manual = true)
        assertNull(manager.downloadUpdate())
        assertEquals(BelvaLinUpdateStatus.ERROR, manager.status)
        assertEquals("The downloaded update failed its SHA-256 integrity check.", manager.lastMessage)
        // Files.list throws if the folder is missing, so this also requires the version folder to
        // exist, empty, after the failed download.
        assertFalse(Files.list(updateFolder("0.5.0")).use { it.findAny().isPresent })
    }
}
