package uk.co.belvalin.desktop.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class RevealOverlayPointerHandler(
    private val showPlayer: Boolean,
    private val overlayTrigger: MutableIntState,
    private val overlayVisible: MutableState<Boolean>,
    private val focusRequester: FocusRequester
) : PointerInputEventHandler {
    /**
     * Loops until the pointer-input coroutine is cancelled; events are not consumed, so other
     * handlers still receive them.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only movement and presses reveal the overlay; releases, scrolls and enter or
                // exit events are ignored.
                if (event.type == PointerEventType.Move || event.type == PointerEventType.Press) {
                    revealOverlay(showPlayer, overlayTrigger, overlayVisible, focusRequester)
                }
            }
        }
    }
}
