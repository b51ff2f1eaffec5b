package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.PlexServerOption

/**
 * Forwards every argument unchanged to activateServer by name, so the order of parameters here
 * does not have to match that function's signature.
 */
private suspend fun activatePlexServer(
    token: String,
    server: PlexServerOption,
    clientIdentifier: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    state: BelvaLinDesktopState,
    showServerPicker: MutableState<Boolean>,
    relinkRequested: MutableState<Boolean>
) {
    activateServer(
        clientIdentifier = clientIdentifier,
        busy = busy,
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        state = state,
        showServerPicker = showServerPicker,
        relinkRequested = relinkRequested,
        token = token,
        server = server
    )
}
