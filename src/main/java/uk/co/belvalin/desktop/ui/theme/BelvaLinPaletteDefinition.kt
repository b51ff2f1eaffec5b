/*
 * Holds one complete set of Compose colours as a single immutable value: single Color fields for
 * individual roles and List<Color> fields for entries made of several colours, all passed in at
 * construction.
 */
package uk.co.belvalin.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, it compares by value and offers copy(), so a variant can reuse an existing
 * palette and override only the fields it changes. Every field is required, with no defaults.
 * Nothing checks the values, so any List field may be empty or hold any number of colours.
 */
data class BelvaLinPaletteDefinition(
    val appBackground: Color,
    val sidebarBackground: Color,
    val cardBackground: Color,
    val selectedBackground: Color,
    val accent: Color,
    val accentBright: Color,
    val accentSoft: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val secondaryTextBright: Color,
    val secondaryTextAlt: Color,
    val panelBorder: Color,
    val panelBorderLight: Color,
    val focusBorder: Color,
    val success: Color,
    val danger: Color,
    val glassSurfaceStart: Color,
    val glassSurfaceEnd: Color,
    val glassSurfaceStartSoft: Color,
    val glassSurfaceEndSoft: Color,
    val glassFocusedStart: Color,
    val glassFocusedEnd: Color,
    val glassBorder: Color,
    val glassBorderStrong: Color,
    val glassBorderSoft: Color,
    val accentText: Color,
    val focusText: Color,
    val quietText: Color,
    val homeBackground: List<Color>,
    val homeAmbientPrimary: List<Color>,
    val homeAmbientSecondary: List<Color>,
    val startupBackground: List<Color>,
    val startupAmbient: List<Color>,
    val startupShade: List<Color>,
    val surface: List<Color>,
    val darkSurface: List<Color>,
    val focus: List<Color>,
    val selected: List<Color>,
    val accentGradient: List<Color>,
    val infoPanel: List<Color>,
)
