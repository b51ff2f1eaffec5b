/*
 * Three live timeshift modes: none, rolling MPEG-TS, or native HLS.
 */
package uk.co.belvalin.desktop.player

enum class LiveTimeshiftMode {
    NONE,
    ROLLING_MPEG_TS,
    NATIVE_HLS,
}
