package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.mediaserver.PlexAuthClient
import uk.co.belvalin.desktop.data.mediaserver.PlexLinkPin

private suspend fun createPlexLinkPin(
    clientIdentifier: String,
    pin: MutableState<PlexLinkPin?>,
    statusMessage: MutableState<String?>,
    linking: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    PlexAuthClient.createLinkPin(clientIdentifier)
        .onSuccess {
            pin.value = it
            statusMessage.value = "Waiting for Plex account link…"
        }
        .onFailure { error ->
            linking.value = false
            statusMessage.value = null
            errorMessage.value = error.message ?: "BelvaLin could not create a Plex link code."
        }
}
