/*
 * Checks, for every theme preference, that the controller's current palette equals the catalog's
 * palette and that the BelvaLinColors values read through to it.
 */
package uk.co.belvalin.desktop.ui.theme

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference

class BelvaLinThemeCatalogTest {
    @Test
    fun `the colours follow the palette of the theme in use, with three home background stops`() {
        for (theme in BelvaLinThemePreference.entries) {
            // BelvaLinColors is only read after setTheme, so these comparisons hold only if those
            // colours follow the controller's shared current theme.
            BelvaLinThemeController.setTheme(theme)
            val palette = BelvaLinThemeCatalog.paletteFor(theme)
            assertEquals(palette, BelvaLinThemeController.palette)
            assertEquals(palette.accentText, BelvaLinColors.brandBlue)
            assertEquals(palette.homeBackground.take(3), listOf(BelvaLinColors.backgroundLeft, BelvaLinColors.backgroundMiddle, BelvaLinColors.backgroundRight))
            assertNotEquals(BelvaLinColors.backgroundLeft, BelvaLinColors.backgroundRight)
        }
    }
}
