/*
 * Holds one available release's details; sizeBytes and publishedAt are nullable and may be absent.
 */
package uk.co.belvalin.desktop.update

data class BelvaLinUpdateInfo(
    val version: String,
    val channel: String,
    val installerUrl: String,
    val sha256: String,
    val sizeBytes: Long?,
    val publishedAt: String?,
    val releaseNotes: List<String>,
    val mandatory: Boolean
)
