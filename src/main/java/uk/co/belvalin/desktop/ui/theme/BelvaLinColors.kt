/*
 * Exposes the active theme palette under fixed role names for UI code. Each getter reads
 * BelvaLinThemeController.palette on every access, so colors follow whatever theme was last set
 * instead of being captured once. The three background getters fall back to appBackground when
 * homeBackground is too short. BelvaLinTokens forwards to BelvaLinColors, so it tracks the theme
 * in the same way.
 */
package uk.co.belvalin.desktop.ui.theme

import androidx.compose.ui.graphics.Color

object BelvaLinColors {
    /**
     * This is a getter, not a stored value, so a theme change shows up on the next read.
     */
    private val palette: BelvaLinPaletteDefinition
        get() = BelvaLinThemeController.palette

    val backgroundLeft: Color
        get() = palette.homeBackground.getOrElse(0) { palette.appBackground }

    val backgroundMiddle: Color
        get() = palette.homeBackground.getOrElse(1) { palette.appBackground }

    /**
     * With a two-color homeBackground, index 2 is missing and appBackground is returned.
     */
    val backgroundRight: Color
        get() = palette.homeBackground.getOrElse(2) { palette.appBackground }

    val panel: Color
        get() = palette.glassSurfaceStart
    val panelStrong: Color
        get() = palette.glassSurfaceStartSoft
    val panelDark: Color
        get() = palette.glassSurfaceEnd
    val panelBorder: Color
        get() = palette.glassBorder
    val panelBorderStrong: Color
        get() = palette.glassBorderStrong
    val brandBlue: Color
        get() = palette.accentText
    val brandBlueBright: Color
        get() = palette.focusText
    val brandBlueDeep: Color
        get() = palette.accentSoft
    val textPrimary: Color
        get() = palette.primaryText
    val textSecondary: Color
        get() = palette.quietText
    val textMuted: Color
        get() = palette.secondaryTextAlt
    val textDim: Color
        get() = palette.tertiaryText
    val success: Color
        get() = palette.success
    val danger: Color
        get() = palette.danger
    val accentPrimary: Color
        get() = palette.accent
    val panelButton: Color
        get() = palette.glassSurfaceStartSoft
    val subsectionTitle: Color
        get() = palette.secondaryTextAlt
    val menuBackground: Color
        get() = palette.cardBackground
    val panelBackgroundStrong: Color
        get() = palette.sidebarBackground

    /**
     * Gold is not part of the palette, so it is the same in every theme.
     */
    val gold: Color
        get() = Color(0xFFE2BE6E)

    /**
     * copy replaces the palette's own alpha with a fixed value rather than scaling it.
     */
    val focusA: Color
        get() = palette.glassFocusedStart.copy(alpha = 0.43f)
    val focusB: Color
        get() = palette.glassFocusedEnd.copy(alpha = 0.32f)
    val focusC: Color
        get() = palette.accentSoft.copy(alpha = 0.21f)
}

object BelvaLinTokens {
    /**
     * This resolves to palette.secondaryTextAlt at the moment it is read.
     */
    val Muted: Color
        get() = BelvaLinColors.textMuted
}
