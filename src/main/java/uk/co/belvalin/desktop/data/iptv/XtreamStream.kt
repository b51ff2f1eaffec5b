package uk.co.belvalin.desktop.data.iptv

/**
 * A live channel; categoryId is empty when the provider gave none.
 */
data class XtreamStream(
    val id: String,
    val name: String,
    val iconUrl: String?,
    val categoryId: String,
    val epgChannelId: String?,
    val containerExtension: String?,
)
