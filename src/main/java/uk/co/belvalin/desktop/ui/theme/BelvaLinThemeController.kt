/*
 * Holds the selected theme, which is STEEL_BLUE until setTheme changes it, and looks up its
 * palette in the catalogue on every read.
 */
package uk.co.belvalin.desktop.ui.theme

import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference

object BelvaLinThemeController {
    var currentTheme: BelvaLinThemePreference = BelvaLinThemePreference.STEEL_BLUE
        private set

    val palette: BelvaLinPaletteDefinition
        get() = BelvaLinThemeCatalog.paletteFor(currentTheme)

    fun setTheme(theme: BelvaLinThemePreference) {
        currentTheme = theme
    }
}
