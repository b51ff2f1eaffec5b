package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection

class MediaServerCollectionsItemContent(
    private val items: List<Any>,
    private val state: BelvaLinDesktopState,
    private val selectedCollection: MutableState<MediaServerCollection?>,
) {
    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException unless items holds only MediaServerCollection values.
        val collection = items[index] as MediaServerCollection
        // Clicking a card selects its collection
        val onClick = remember(selectedCollection, collection) {
            { selectedCollection.value = collection }
        }
        // onClick keeps the same lambda across recompositions until selectedCollection or
        // collection changes.
        MediaServerCollectionCard(state, collection, onClick)
    }
}
