/*
 * Holds one library and the shared selection state, and each call sets that state to the library,
 * replacing any earlier selection.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary

private class MediaServerLibrariesSelectLibrary(
    private val library: MediaServerLibrary,
    private val selectedLibrary: MutableState<MediaServerLibrary?>,
) : () -> Unit {

    override fun invoke() {
        selectedLibrary.value = library
    }
}
