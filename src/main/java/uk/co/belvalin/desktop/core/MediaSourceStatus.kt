/*
 * Records whether one media source type is connected, along with free-text detail.
 */
package uk.co.belvalin.desktop.core

data class MediaSourceStatus(
    val type: MediaSourceType,
    val connected: Boolean,
    val detail: String
)
