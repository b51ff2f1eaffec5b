/*
 * Names the six states a player can report, from IDLE to ERROR.
 */
package uk.co.belvalin.desktop.player

enum class PlayerStatus {
    IDLE,
    LOADING,
    PLAYING,
    PAUSED,
    ENDED,
    ERROR,
}
