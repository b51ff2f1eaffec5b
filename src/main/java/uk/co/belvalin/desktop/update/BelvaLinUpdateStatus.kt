/*
 * Names the phases an update check and download can report.
 */
package uk.co.belvalin.desktop.update

enum class BelvaLinUpdateStatus {
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    UP_TO_DATE,
    ERROR
}
