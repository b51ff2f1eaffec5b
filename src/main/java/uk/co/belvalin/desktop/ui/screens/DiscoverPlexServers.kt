package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.mediaserver.PlexAuthClient
import uk.co.belvalin.desktop.data.mediaserver.PlexServerOption

private suspend fun discoverPlexServers(
    token: String,
    clientIdentifier: String,
    serverOptions: MutableState<List<PlexServerOption>>,
    showServerPicker: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    PlexAuthClient.discoverServers(token, clientIdentifier)
        .onSuccess { servers ->
            serverOptions.value = servers
            // An empty result replaces any earlier list but hides the picker and shows an error
            // instead.
            showServerPicker.value = servers.isNotEmpty()
            if (servers.isEmpty()) {
                errorMessage.value = "No Plex Media Server is currently available on this account."
            }
        }
        .onFailure { error ->
            errorMessage.value = error.message ?: "BelvaLin could not discover your Plex servers."
        }
    // Runs after whichever callback fired, so busy is cleared on both success and failure.
    busy.value = false
}
