/*
 * Supplies the palette behind each theme preference. paletteFor chooses with an exhaustive when
 * over BelvaLinThemePreference, which here has only STEEL_BLUE. Every caller therefore gets the
 * same definition, and a new preference entry will not compile until it has a branch. Colours are
 * ARGB longs whose top byte is alpha: 0xFF values are opaque, and the others are translucent over
 * whatever lies beneath.
 */
package uk.co.belvalin.desktop.ui.theme

import androidx.compose.ui.graphics.Color
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference

/**
 * The palettes behind each theme preference. The steel-blue palette is made of the colours the
 * screens were drawn with; its glass surface (0x35536A) and accent text (0x9ED4FA) are the
 * references BelvaLinThemedColor translates from.
 */
object BelvaLinThemeCatalog {
    /**
     * Built once, with the object. The gradient lists reuse the single colours. homeBackground and
     * startupBackground both run from cardBackground through sidebarBackground to appBackground.
     * surface runs glassSurfaceStart, glassSurfaceStartSoft, glassSurfaceEnd, and accentGradient
     * runs accent to accentBright. Changing one colour therefore means changing its copies too.
     * Lists that end in Color.Transparent fade out.
     */
    private val steelBlue = BelvaLinPaletteDefinition(
        appBackground = Color(0xFF0B1721),
        sidebarBackground = Color(0xFF132432),
        cardBackground = Color(0xFF182A38),
        selectedBackground = Color(0xFF355B78),
        accent = Color(0xFF4E82A8),
        accentBright = Color(0xFF85C9F4),
        accentSoft = Color(0xFF4C89B2),
        primaryText = Color(0xFFF4F8FB),
        secondaryText = Color(0xFFD9E5EE),
        tertiaryText = Color(0xFF7892A7),
        secondaryTextBright = Color(0xFFDDE7EE),
        secondaryTextAlt = Color(0xFF8DA3B5),
        panelBorder = Color(0x4F7394AD),
        panelBorderLight = Color(0x8C7FB7DA),
        focusBorder = Color(0xBFD8F0FF),
        success = Color(0xFF9BD8B0),
        danger = Color(0xFFE4B6BB),
        glassSurfaceStart = Color(0x4935536A),
        glassSurfaceEnd = Color(0x2E243D4F),
        glassSurfaceStartSoft = Color(0x392A4659),
        glassSurfaceEndSoft = Color(0x10162B3B),
        glassFocusedStart = Color(0xFF3E6681),
        glassFocusedEnd = Color(0xFF355F7A),
        glassBorder = Color(0x605F7F94),
        glassBorderStrong = Color(0xA06FA6C8),
        glassBorderSoft = Color(0x3D7598B0),
        accentText = Color(0xFF9ED4FA),
        focusText = Color(0xFFD8F0FF),
        quietText = Color(0xFFD2DAE1),
        homeBackground = listOf(Color(0xFF182A38), Color(0xFF132432), Color(0xFF0B1721)),
        homeAmbientPrimary = listOf(Color(0x4A5A9BD0), Color(0x263A6A92), Color.Transparent),
        homeAmbientSecondary = listOf(Color(0x2C396B92), Color(0x161D435E), Color.Transparent),
        startupBackground = listOf(Color(0xFF182A38), Color(0xFF132432), Color(0xFF0B1721)),
        startupAmbient = listOf(Color(0x4A5A9BD0), Color(0x263A6A92), Color.Transparent),
        startupShade = listOf(Color.Transparent, Color(0x161D435E), Color(0x2C396B92)),
        surface = listOf(Color(0x4935536A), Color(0x392A4659), Color(0x2E243D4F)),
        darkSurface = listOf(Color(0xA0162B3B), Color(0xCC132432)),
        focus = listOf(Color(0x633E6681), Color(0x4F355F7A)),
        selected = listOf(Color(0xFF355B78), Color(0x553F647F)),
        accentGradient = listOf(Color(0xFF4E82A8), Color(0xFF85C9F4)),
        infoPanel = listOf(Color(0xF52B4D66), Color(0xF5224056), Color(0xF51A3348)),
    )

    /**
     * Returns the shared steelBlue instance on every call, not a new palette.
     */
    fun paletteFor(theme: BelvaLinThemePreference): BelvaLinPaletteDefinition = when (theme) {
        BelvaLinThemePreference.STEEL_BLUE -> steelBlue
    }
}
