/*
 * Requests focus on the shell after a short delay, unless accounts are being restored. Any failure
 * from the focus request is swallowed.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun restoreShellFocus(
    scope: CoroutineScope,
    restoringAccounts: MutableState<Boolean>,
    shellFocus: FocusRequester,
) {
    if (restoringAccounts.value) {
        return
    }
    delay(40)
    runCatching {
        shellFocus.requestFocus()
    }
}
