/*
 * Forwards an IPTV category choice from a screen to the desktop state, passing on only the
 * category's id.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

private suspend fun selectIptvCategory(
    state: BelvaLinDesktopState,
    category: XtreamCategory,
) {
    // Delegates to state; this wrapper adds no checks of its own.
    state.selectIptvCategory(category.id)
}
