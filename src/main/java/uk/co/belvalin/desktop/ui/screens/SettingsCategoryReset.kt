package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection

internal suspend fun settingsCategoryReset(
    state: BelvaLinDesktopState,
    sectionDelegate: MutableState<BelvaLinIptvCategorySection>,
): Unit {
    // Resets only the section selected at the time of the call.
    state.resetCategorySection(sectionDelegate.value)
}
