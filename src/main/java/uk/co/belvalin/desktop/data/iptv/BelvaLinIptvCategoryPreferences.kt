/*
 * Holds hidden, pinned and ordered category ids, and each one defaults to empty.
 */
package uk.co.belvalin.desktop.data.iptv

data class BelvaLinIptvCategoryPreferences(
    val hiddenIds: Set<String> = emptySet(),
    val pinnedIds: Set<String> = emptySet(),
    val orderedIds: List<String> = emptyList()
)
