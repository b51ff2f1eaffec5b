/*
 * Suspending helper that passes a category id on to the state's IPTV category selection.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private suspend fun selectCategory(
    state: BelvaLinDesktopState,
    categoryId: String,
) {
    state.selectIptvCategory(categoryId)
}
