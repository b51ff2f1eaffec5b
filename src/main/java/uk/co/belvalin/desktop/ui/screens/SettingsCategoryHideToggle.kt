package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

/**
 * hidden is captured at construction, so invoke always writes its negation. A stale instance
 * re-sends the same value rather than toggling twice.
 */
internal class SettingsCategoryHideToggle(
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val category: XtreamCategory,
    private val hidden: Boolean,
    private val sectionDelegate: MutableState<BelvaLinIptvCategorySection>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once. The section is read when the coroutine runs, and cancelling scope drops
        // the write.
        scope.launch { state.setCategoryHidden(sectionDelegate.value, category.id, !hidden) }
    }
}
