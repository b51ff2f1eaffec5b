/*
 * One guide entry: title, description, and start and end times counted in seconds since the Unix
 * epoch.
 */
package uk.co.belvalin.desktop.data.iptv

data class XtreamEpgProgramme(
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
)
