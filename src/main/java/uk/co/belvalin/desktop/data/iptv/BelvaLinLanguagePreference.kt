/*
 * AUTO is the only value, so this preference can hold nothing else.
 */
package uk.co.belvalin.desktop.data.iptv

/** Preferred audio or subtitle language; AUTO leaves the choice to the stream. */
enum class BelvaLinLanguagePreference {
    AUTO
}
