/*
 * Immutable display data for one continue-watching entry: title, subtitle, progress.
 */
package uk.co.belvalin.desktop.core

data class ContinueWatchingItem(
    val title: String,
    val subtitle: String,
    val progress: Float,
)
