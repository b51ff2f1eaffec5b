/*
 * Defines two layout density options, each with a display name and a description of its effect.
 */
package uk.co.belvalin.desktop.data.iptv

enum class BelvaLinDisplayDensityPreference(
    val displayName: String,
    val description: String
) {
    STANDARD(
        displayName = "Standard",
        description = "The original BelvaLin spacing and sizing."
    ),
    COMPACT(
        displayName = "Compact",
        description = "Fits more content on screen across BelvaLin."
    )
}
