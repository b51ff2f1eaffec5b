/*
 * Forwards a movie category picked on a screen to the desktop state. Because the function is
 * suspend, it must be called from inside a coroutine.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

/**
 * The state receives only the category's id, not the category.
 */
private suspend fun selectMovieCategory(
    state: BelvaLinDesktopState,
    category: XtreamCategory,
) {
    state.selectMovieCategory(category.id)
}
