/*
 * Callback that stores the category's id as selected in shared Compose state and clears the search
 * text, dropping any earlier query.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

internal class MultiViewCategorySelectAction(
    private val category: XtreamCategory,
    private val selectedCategoryId: MutableState<String?>,
    private val searchText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = category.id
        searchText.value = ""
    }
}
