package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private class RefreshIptvAction(
    private val state: BelvaLinDesktopState,
) : suspend () -> Unit {
    /**
     * Suspends, so it can only be invoked from a coroutine.
     */
    override suspend operator fun invoke() {
        state.refreshIptv()
    }
}
