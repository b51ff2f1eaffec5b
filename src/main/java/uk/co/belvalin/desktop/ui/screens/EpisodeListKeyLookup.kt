/*
 * Adapts a per-item key function into a lookup by index into the episode list.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class EpisodeListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<XtreamEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
