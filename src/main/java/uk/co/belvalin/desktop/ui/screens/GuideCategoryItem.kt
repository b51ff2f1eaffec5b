package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

class GuideCategoryItem(
    private val items: List<XtreamCategory>,
    private val selectedId: String?,
    private val onSelect: (XtreamCategory) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        val selected = category.id == selectedId
        // Keyed on onSelect and category, so the click lambda keeps its identity across
        // recompositions and is rebuilt only when either changes.
        val onClick = remember(onSelect, category) { { onSelect(category) } }
        ExperienceListButton(
            category.name,
            selected,
            onClick,
        )
    }
}
