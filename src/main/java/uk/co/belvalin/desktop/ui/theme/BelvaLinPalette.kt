/*
 * Supplies the active theme's colours and brushes to the UI, and re-tints hard-coded legacy ARGB
 * values to match it. BelvaLinThemedColor returns its input unchanged under STEEL_BLUE. Under any
 * other theme it converts the colour to HSV and, for hues in the steel band, shifts hue and scales
 * saturation and value against a reference pair before converting back, caching the result. Every
 * accessor and brush getter reads BelvaLinThemeController.palette on each access, so it follows
 * the last setTheme call.
 */
package uk.co.belvalin.desktop.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference

/**
 * Keys hold the theme ordinal in the upper 32 bits and the ARGB value in the lower 32. Entries are
 * never removed, so the map grows with each distinct theme and colour pair.
 */
private val legacyThemeColourCache = ConcurrentHashMap<Long, Color>()

/**
 * Translates the legacy steel-blue colours used across the existing
 * BelvaLin screens into the active theme's palette.
 *
 * Steel-blue hues are remapped relative to the palette's glass surface
 * (for surface-like colours) or accent text (for everything else); other
 * colours pass through unchanged. Results are cached per theme and colour.
 */
fun BelvaLinThemedColor(argb: Long): Color {
    val source = Color(argb)
    val theme = BelvaLinThemeController.currentTheme
    // With the steel-blue theme active, return the colour exactly as it was originally designed.
    if (theme == BelvaLinThemePreference.STEEL_BLUE) {
        return source
    }
    // Example: ordinal 2 with 0xFF112233 gives 0x2_FF11_2233. The mask stops bits above the ARGB
    // value from overlapping the ordinal.
    val cacheKey = (theme.ordinal.toLong() shl 32) or (argb and 0xFFFF_FFFFL)
    // Kotlin's getOrPut on a ConcurrentMap may run the block more than once when called
    // concurrently, but only one result is stored.
    return legacyThemeColourCache.getOrPut(cacheKey) {
        translateLegacySteelBlue(source)
    }
}

private fun translateLegacySteelBlue(source: Color): Color {
    val sourceHsv = source.toBelvaLinHsv()
    val sourceHue = sourceHsv[0]
    val sourceSaturation = sourceHsv[1]
    // Only hues from 198 to 220 degrees with saturation of at least 0.07 are remapped. Near-greys
    // and all other hues come back as they are.
    if (sourceHue !in 198f..220f || sourceSaturation < 0.07f) return source

    val palette = BelvaLinThemeController.palette
    // Dark colours (value below 0.58), or translucent ones (alpha below 0.78) with value below
    // 0.86, count as surfaces and are anchored to glassSurfaceStart. All others are anchored to
    // accentText.
    val isSurfaceLike = sourceHsv[2] < 0.58f || (source.alpha < 0.78f && sourceHsv[2] < 0.86f)
    // Each steel reference is paired with a palette colour, and the source's difference from the
    // reference is reproduced around that palette colour.
    val steelReference = if (isSurfaceLike) {
        Color(0xFF35536A)
    } else {
        Color(0xFF9ED4FA)
    }
    val neutralReference = if (isSurfaceLike) {
        palette.glassSurfaceStart.copy(alpha = 1f)
    } else {
        palette.accentText.copy(alpha = 1f)
    }
    val steelHsv = steelReference.toBelvaLinHsv()
    val neutralHsv = neutralReference.toBelvaLinHsv()

    // The source keeps its hue offset from the reference. If it sits 4 degrees above the reference
    // and the palette hue is 30, the target is 34; a sum of -6 wraps to 354.
    val hueDelta = sourceHue.normaliseBelvaLinHue() - steelHsv[0].normaliseBelvaLinHue()
    val targetHue = (neutralHsv[0] + hueDelta).normaliseBelvaLinHue()
    // Example: palette saturation 0.3 over reference 0.6 gives a scale of 0.5, so a source
    // saturation of 0.8 becomes 0.4. A reference at or below 0.001 falls back to a scale of 1
    // rather than dividing.
    val saturationScale = if (steelHsv[1] > 0.001f) neutralHsv[1] / steelHsv[1] else 1f
    val valueScale = if (steelHsv[2] > 0.001f) neutralHsv[2] / steelHsv[2] else 1f
    val targetSaturation = (sourceSaturation * saturationScale).coerceIn(0f, 1f)
    val targetValue = (sourceHsv[2] * valueScale).coerceIn(0f, 1f)

    return belvaLinColorFromHsv(
        hue = targetHue,
        saturation = targetSaturation,
        value = targetValue,
        alpha = source.alpha,
    )
}

/**
 * Returns hue in degrees, then saturation and value from 0 to 1, and ignores alpha. A channel
 * spread under 0.00001 gives hue 0.
 */
private fun Color.toBelvaLinHsv(): FloatArray {
    val r = red.coerceIn(0f, 1f)
    val g = green.coerceIn(0f, 1f)
    val b = blue.coerceIn(0f, 1f)
    val maximum = maxOf(r, g, b)
    val minimum = minOf(r, g, b)
    val delta = maximum - minimum
    val hue = when {
        delta <= 0.00001f -> 0f
        // This branch can go negative: r=1, g=0, b=0.5 gives -30, which the final normalisation
        // turns into 330.
        maximum == r -> 60f * (((g - b) / delta) % 6f)
        maximum == g -> 60f * (((b - r) / delta) + 2f)
        else -> 60f * (((r - g) / delta) + 4f)
    }
    val saturation = if (maximum <= 0.00001f) 0f else delta / maximum
    return floatArrayOf(hue.normaliseBelvaLinHue(), saturation.coerceIn(0f, 1f), maximum.coerceIn(0f, 1f))
}

/**
 * Example: hue 210, saturation 0.5 and value 0.8 give chroma 0.4, sector 3.5, secondary 0.2 and
 * adjustment 0.4. The branch below 4 yields (0, 0.2, 0.4), which plus 0.4 is (0.4, 0.6, 0.8).
 */
private fun belvaLinColorFromHsv(hue: Float, saturation: Float, value: Float, alpha: Float): Color {
    val chroma = value * saturation
    val normalisedHue = hue.normaliseBelvaLinHue() / 60f
    val secondary = chroma * (1f - kotlin.math.abs((normalisedHue % 2f) - 1f))
    val adjustment = value - chroma
    val (red, green, blue) = when {
        normalisedHue < 1f -> Triple(chroma, secondary, 0f)
        normalisedHue < 2f -> Triple(secondary, chroma, 0f)
        normalisedHue < 3f -> Triple(0f, chroma, secondary)
        normalisedHue < 4f -> Triple(0f, secondary, chroma)
        normalisedHue < 5f -> Triple(secondary, 0f, chroma)
        else -> Triple(chroma, 0f, secondary)
    }
    return Color(
        red = (red + adjustment).belvaLinColorFromHsvChannel(),
        green = (green + adjustment).belvaLinColorFromHsvChannel(),
        blue = (blue + adjustment).belvaLinColorFromHsvChannel(),
        alpha = alpha.coerceIn(0f, 1f),
    )
}

/**
 * Snaps a clamped channel to one of 256 steps: 0.5 becomes 127.5, rounds to 128, and returns
 * 128/255, about 0.502.
 */
private fun Float.belvaLinColorFromHsvChannel(): Float =
    (this.coerceIn(0f, 1f) * 255f).roundToInt() / 255f

/**
 * Float remainder keeps the dividend's sign, so -30 % 360 is -30 and needs 360 added to become
 * 330. An input of 360 maps to 0.
 */
private fun Float.normaliseBelvaLinHue(): Float {
    val normalised = this % 360f
    return if (normalised < 0f) normalised + 360f else normalised
}

// region Core accessors

val appBackground: Color get() = BelvaLinThemeController.palette.appBackground
/**
 * These getters hold no copy of their own, so a theme change shows up on the next read.
 */
val sidebarBackground: Color get() = BelvaLinThemeController.palette.sidebarBackground
val cardBackground: Color get() = BelvaLinThemeController.palette.cardBackground
val selectedBackground: Color get() = BelvaLinThemeController.palette.selectedBackground
val accent: Color get() = BelvaLinThemeController.palette.accent
val accentBright: Color get() = BelvaLinThemeController.palette.accentBright
val accentSoft: Color get() = BelvaLinThemeController.palette.accentSoft
val primaryText: Color get() = BelvaLinThemeController.palette.primaryText
val secondaryText: Color get() = BelvaLinThemeController.palette.secondaryText
val tertiaryText: Color get() = BelvaLinThemeController.palette.tertiaryText
val secondaryTextBright: Color get() = BelvaLinThemeController.palette.secondaryTextBright
val secondaryTextAlt: Color get() = BelvaLinThemeController.palette.secondaryTextAlt
val panelBorder: Color get() = BelvaLinThemeController.palette.panelBorder
val panelBorderLight: Color get() = BelvaLinThemeController.palette.panelBorderLight
val focusBorder: Color get() = BelvaLinThemeController.palette.focusBorder
val success: Color get() = BelvaLinThemeController.palette.success
val danger: Color get() = BelvaLinThemeController.palette.danger

// endregion

// region Glass overlay accessors

val glassSurfaceStart: Color get() = BelvaLinThemeController.palette.glassSurfaceStart
val glassSurfaceEnd: Color get() = BelvaLinThemeController.palette.glassSurfaceEnd
val glassSurfaceStartSoft: Color get() = BelvaLinThemeController.palette.glassSurfaceStartSoft
val glassSurfaceEndSoft: Color get() = BelvaLinThemeController.palette.glassSurfaceEndSoft
val glassFocusedStart: Color get() = BelvaLinThemeController.palette.glassFocusedStart
val glassFocusedEnd: Color get() = BelvaLinThemeController.palette.glassFocusedEnd
val glassBorder: Color get() = BelvaLinThemeController.palette.glassBorder
val glassBorderStrong: Color get() = BelvaLinThemeController.palette.glassBorderStrong
val glassBorderSoft: Color get() = BelvaLinThemeController.palette.glassBorderSoft

// endregion

// region Additional role colours

val accentText: Color get() = BelvaLinThemeController.palette.accentText
val focusText: Color get() = BelvaLinThemeController.palette.focusText
val quietText: Color get() = BelvaLinThemeController.palette.quietText

// endregion

// region Brush accessors

val appBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.homeBackground)
/**
 * Runs top to bottom from the sidebar colour at 0.98 alpha, through 0.92, to the app background.
 */
val sidebarBrush: Brush
    get() = Brush.verticalGradient(
        listOf(
            BelvaLinThemeController.palette.sidebarBackground.copy(alpha = 0.98f),
            BelvaLinThemeController.palette.sidebarBackground.copy(alpha = 0.92f),
            BelvaLinThemeController.palette.appBackground,
        ),
    )
val surfaceBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.surface)
val darkSurfaceBrush: Brush
    get() = Brush.verticalGradient(BelvaLinThemeController.palette.darkSurface)
val focusBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.focus)
val selectedBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.selected)
val accentBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.accentGradient)
val infoPanelBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.infoPanel)
/**
 * Built from the same homeBackground list as appBackgroundBrush, so both draw the same gradient.
 */
val homeBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.homeBackground)
/**
 * Centre and radius are fixed pixel values rather than fractions of the drawn area, so the glow
 * does not move or scale with its size.
 */
val homeAmbientPrimaryBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.homeAmbientPrimary,
        center = Offset(430f, 130f),
        radius = 1050f,
    )
val homeAmbientSecondaryBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.homeAmbientSecondary,
        center = Offset(1500f, 820f),
        radius = 1250f,
    )

// endregion

// region Startup screen brushes

val startupBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.startupBackground)
/**
 * With no centre given, Compose centres this gradient on the drawn area, unlike the home ambient
 * brushes.
 */
val startupAmbientBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.startupAmbient,
        radius = 920f,
    )
val startupShadeBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.startupShade)

// endregion
