package uk.co.belvalin.desktop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import uk.co.belvalin.desktop.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference

@Composable
fun BelvaLinDesktopTheme(
    themePreference: BelvaLinThemePreference = BelvaLinThemePreference.STEEL_BLUE,
    displayDensity: BelvaLinDisplayDensityPreference = BelvaLinDisplayDensityPreference.STANDARD,
    viewportScale: Float = 1f,
    content: @Composable () -> Unit
) {
    // Sets the theme before palette is read on the next line, so this composition and
    // BelvaLinColors both see the requested theme.
    BelvaLinThemeController.setTheme(themePreference)
    val palette = BelvaLinThemeController.palette
    val baseDensity = LocalDensity.current
    // Compact example: layout 0.84 and text 0.94 make fontScale grow by 0.94/0.84 ≈ 1.119, so text
    // ends at 0.84 × 1.119 ≈ 0.94.
    val layoutScale = if (displayDensity == BelvaLinDisplayDensityPreference.COMPACT) 0.84f else 1f
    val textScale = if (displayDensity == BelvaLinDisplayDensityPreference.COMPACT) 0.94f else 1f
    // The viewport scale is clamped to 0.8–6, so an input of 10 becomes 6.
    val safeViewportScale = viewportScale.coerceIn(0.8f, 6f)
    // Font scale is divided by the layout scale so text shrinks by textScale only, not by both factors.
    val scaledDensity = Density(
        density = baseDensity.density * safeViewportScale * layoutScale,
        fontScale = baseDensity.fontScale * (textScale / layoutScale)
    )
    val colorScheme = darkColorScheme(
        primary = palette.accent,
        onPrimary = palette.appBackground,
        background = palette.appBackground,
        onBackground = palette.primaryText,
        surface = palette.cardBackground,
        onSurface = palette.primaryText,
        outline = palette.panelBorder
    )

    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
