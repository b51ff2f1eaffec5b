/*
 * Exposes build and update settings read from a bundled properties file, each trimmed and falling
 * back to a default when its key is absent.
 */
package uk.co.belvalin.desktop.update

import java.util.Properties

object BelvaLinBuildInfo {
    /**
     * The resource is loaded once, on the first property read, and a missing resource throws
     * IllegalStateException at that point.
     */
    private val properties: Properties by lazy {
        Properties().apply {
            val raw = BelvaLinBuildInfo::class.java.getResourceAsStream("/belvalin-version.properties")
                ?: error("belvalin-version.properties is missing from the application resources")
            raw.use { load(it) }
        }
    }

    val version: String
        get() = properties.getProperty("app.version", "0.0.0-dev").trim()

    val packageVersion: String
        get() = properties.getProperty("package.version", "0.0.0").trim()

    val updateChannel: String
        get() = properties.getProperty("update.channel", "beta").trim()

    val updateManifestUrl: String
        get() = properties.getProperty("update.manifest.url", "").trim()

    val updateDownloadBaseUrl: String
        get() = properties.getProperty("update.download.base.url", "").trim()
}
