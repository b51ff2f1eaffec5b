package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

private class MoveCategoryDownClick(
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val category: XtreamCategory,
    private val sectionDelegate: MutableState<BelvaLinIptvCategorySection>,
) : () -> Unit {
    override fun invoke() {
        // The section is read when clicked, not at construction, so the current section is used;
        // +1 moves the category one place down.
        scope.launch { state.moveCategory(sectionDelegate.value, category.id, 1) }
    }
}
