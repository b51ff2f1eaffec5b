/*
 * Adapts a per-item content-type function into a lookup by index into the episode list.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class EpisodeListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<XtreamEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
