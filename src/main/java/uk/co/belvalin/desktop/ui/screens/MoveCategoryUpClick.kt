package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

private class MoveCategoryUpClick(
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val category: XtreamCategory,
    private val sectionDelegate: MutableState<BelvaLinIptvCategorySection>,
) : () -> Unit {
    override fun invoke() {
        // The section is read from the state when clicked, not when this object is built, so a
        // later section change is honoured; -1 moves one place up.
        scope.launch { state.moveCategory(sectionDelegate.value, category.id, -1) }
    }
}
