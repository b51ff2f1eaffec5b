/*
 * STEEL_BLUE is the only value, so every theme choice resolves to it.
 */
package uk.co.belvalin.desktop.data.iptv

/** The colour theme; STEEL_BLUE is the original design. */
enum class BelvaLinThemePreference {
    STEEL_BLUE
}
