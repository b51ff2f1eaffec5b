package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

internal class MultiViewChannelPickerItemContent(
    private val items: List<Any>,
    private val selectedCategoryId: MutableState<String?>,
    private val searchText: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 of changed describe the scope; when both are zero its state is unknown, so it
        // is compared here: 4 means changed, 2 means same.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 0x30 do the same for index: 32 means changed, 16 means same.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body may be skipped only when the masked bits equal 146 (0x92): 0x02, 0x10 and 0x80
        // set and bit 0 clear.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException if items holds anything other than XtreamCategory.
            val category = items[index] as XtreamCategory
            val changedItem = dirty and 0xe
            composer.startReplaceGroup(-202997698)
            sourceInformation(composer, "CN(category)*810@35103L156,807@34908L381:MultiViewScreen.kt#93k8ry")
            val name = category.name
            // Reading selectedCategoryId.value here makes the row recompose when the selection
            // changes.
            val selected = category.id == selectedCategoryId.value
            sourceInformationMarkerStart(composer, 2071667684, "CC(remember):MultiViewScreen.kt#9igjgp")
            // Click handler is remembered and only recreated when the selection state or the category changes.
            val invalid = composer.changed(selectedCategoryId) or
                ((changedItem and 0x70 xor 0x30) > 32 && composer.changedInstance(category) ||
                    changedItem and 0x30 == 32)
            val cached = composer.rememberedValue()
            // Composer.Empty marks a slot with nothing remembered yet, so the first composition
            // always builds a new action.
            val onClick = if (!invalid && cached != Composer.Empty) {
                cached
            } else {
                MultiViewCategorySelectAction(category, selectedCategoryId, searchText)
                    .also { composer.updateRememberedValue(it) }
            } as () -> Unit
            sourceInformationMarkerEnd(composer)
            MultiViewPickerRow(
                name,
                selected,
                onClick,
                composer,
                0,
            )
            // Must pair with startReplaceGroup above, or the composer's group nesting is left
            // unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the earlier output for this item is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
