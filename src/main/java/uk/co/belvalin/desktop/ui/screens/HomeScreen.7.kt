package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

@Composable private fun HomeCardArtwork(
    graphic: HomeGraphic,
    focused: Boolean,
    modifier: Modifier = Modifier,
) {
    // Focused colours are fully opaque; unfocused ones carry a lower alpha, so the artwork dims
    // when focus leaves.
    val ink = if (focused) BelvaLinThemedColor(0xFFD8F0FFL) else BelvaLinThemedColor(0xA486C8F6L)
    val accent = if (focused) BelvaLinThemedColor(0xFF9DD7FFL) else BelvaLinThemedColor(0x765F91B5L)
    Canvas(modifier) { homeCardArtworkDraw(focused, graphic, ink, accent, this) }
}

private fun homeUtilityButtonHovered(state: State<Boolean>) = state.value

private fun homeUtilityButtonFocused(state: MutableState<Boolean>) = state.value

private fun setHomeUtilityButtonFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Scales a coordinate on the 24-unit icon grid to the canvas size.
private fun homeUtilityIconX(drawScope: DrawScope, value: Float) = drawScope.size.width * (value / 24f)

/**
 * Height scales independently of width, so a non-square canvas stretches the icon; on a
 * 48-pixel-tall canvas, y = 6 lands at 12 pixels.
 */
private fun homeUtilityIconY(drawScope: DrawScope, value: Float) = drawScope.size.height * (value / 24f)

private fun homeUtilityIconRotation(state: State<Float>) = state.value

private fun homeCanvasActionHovered(state: State<Boolean>) = state.value

private fun homeCanvasActionFocused(state: MutableState<Boolean>) = state.value

private fun setHomeCanvasActionFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable private fun RowScope.IptvActions(
    destinations: List<HomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit,
) {
    HomeDestinationActions(destinations = destinations, state = state, large = large, onNavigate = onNavigate)
}

@Composable private fun RowScope.MediaServerActions(
    destinations: List<HomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit,
) {
    HomeDestinationActions(destinations = destinations, state = state, large = large, onNavigate = onNavigate)
}

private fun homeUtilityButtonFocusChanged(state: MutableState<Boolean>, focusState: FocusState) {
    // Runs on every focus change, so losing focus also writes false back to the state.
    setHomeUtilityButtonFocused(state = state, value = focusState.isFocused)
}

// Draws the refresh arrow of the utility icon.
private fun homeUtilityIconDraw(iconColor: Color, drawScope: DrawScope) {
    val part = Path().apply {
        moveTo(homeUtilityIconX(drawScope = drawScope, value = 17.65f), homeUtilityIconY(drawScope = drawScope, value = 6.35f))
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 16.2f),
            homeUtilityIconY(drawScope = drawScope, value = 4.9f),
            homeUtilityIconX(drawScope = drawScope, value = 14.21f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
            homeUtilityIconX(drawScope = drawScope, value = 12.0f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
        )
        // Outer edge of the arc: radius 8 grid units around the centre (12, 12), ending on its
        // left side.
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 7.91f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
            homeUtilityIconX(drawScope = drawScope, value = 4.81f),
            homeUtilityIconY(drawScope = drawScope, value = 7.72f),
            homeUtilityIconX(drawScope = drawScope, value = 5.61f),
            homeUtilityIconY(drawScope = drawScope, value = 11.69f),
        )
        // Steps 2 units inward to the inner arc of radius 6, which sets the band's thickness.
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 7.67f), homeUtilityIconY(drawScope = drawScope, value = 11.69f))
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 7.13f),
            homeUtilityIconY(drawScope = drawScope, value = 8.83f),
            homeUtilityIconX(drawScope = drawScope, value = 9.28f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
            homeUtilityIconX(drawScope = drawScope, value = 12.0f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
        )
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 13.66f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
            homeUtilityIconX(drawScope = drawScope, value = 15.14f),
            homeUtilityIconY(drawScope = drawScope, value = 6.69f),
            homeUtilityIconX(drawScope = drawScope, value = 16.22f),
            homeUtilityIconY(drawScope = drawScope, value = 7.78f),
        )
        // From the inner arc's end the outline opens into the arrowhead: down-left to (13, 11),
        // across to (21, 11), then up to (21, 3).
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 13.0f), homeUtilityIconY(drawScope = drawScope, value = 11.0f))
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 21.0f), homeUtilityIconY(drawScope = drawScope, value = 11.0f))
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 21.0f), homeUtilityIconY(drawScope = drawScope, value = 3.0f))
        // Returns to the starting point explicitly, so close() adds no further edge.
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 17.65f), homeUtilityIconY(drawScope = drawScope, value = 6.35f))
        close()
    }

    // drawPath fills by default, so the closed outline renders as a solid arc band with its
    // arrowhead rather than a stroke.
    drawScope.drawPath(path = part, color = iconColor)
}
