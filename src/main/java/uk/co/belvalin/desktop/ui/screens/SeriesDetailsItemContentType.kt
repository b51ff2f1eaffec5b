package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class SeriesDetailsItemContentType(
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any? {
    // The item is looked up, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        // This lookup still throws for an index outside items.
        items[index]
        return null
    }
}
