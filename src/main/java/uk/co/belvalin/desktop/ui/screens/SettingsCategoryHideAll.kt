package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection

internal suspend fun settingsCategoryHideAll(
    state: BelvaLinDesktopState,
    sectionDelegate: MutableState<BelvaLinIptvCategorySection>,
): Unit {
    // Reads the selected section when called, so the section chosen at that moment is hidden in
    // full.
    state.setAllCategoriesHidden(sectionDelegate.value, true)
}
