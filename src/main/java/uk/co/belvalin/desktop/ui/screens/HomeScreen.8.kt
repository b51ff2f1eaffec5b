package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a 50dp line icon chosen by matching the exact title string; any title not listed falls
 * through to a small filled dot. The main stroke turns gold only when active, while secondary
 * accents are gold either way.
 */
@Composable
private fun HomeUtilityIcon(
    title: String,
    active: Boolean
) {
    val p = LocalBelvaLinPalette.current
    val tint = if (active) p.accentGold else p.chrome
    val secondary = p.accentGold
    Canvas(Modifier.size(50.dp)) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val u = size.minDimension
        val stroke = 1.25.dp.toPx()
        when (title) {
            "Search" -> {
                drawCircle(tint, radius = u * 0.27f, center = Offset(size.width * 0.43f, size.height * 0.42f), style = Stroke(width = stroke))
                drawLine(
                    tint,
                    Offset(size.width * 0.62f, size.height * 0.62f),
                    Offset(size.width * 0.84f, size.height * 0.84f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
            }
            "Sports", "Football" -> {
                val center = Offset(cx, cy)
                val radius = u * 0.36f
                drawCircle(tint, radius = radius, center = center, style = Stroke(width = stroke))
                // Outlined ball: a pentagon panel in the middle with spokes out towards the rim.
                val panel = Path()
                for (i in 0 until 5) {
                    // Starting at -90° puts the first vertex straight up; 72° steps give five
                    // evenly spaced corners.
                    val a = Math.toRadians(-90.0 + i * 72.0)
                    val point = Offset(
                        center.x + cos(a).toFloat() * radius * 0.36f,
                        center.y + sin(a).toFloat() * radius * 0.36f
                    )
                    if (i == 0) panel.moveTo(point.x, point.y) else panel.lineTo(point.x, point.y)
                }
                panel.close()
                drawPath(panel, tint, style = Stroke(width = stroke * 0.85f, cap = StrokeCap.Round))
                // Spokes start on the same 0.36-radius points as the pentagon corners, so each one
                // leaves a corner and stops at 0.83 of the rim radius.
                for (i in 0 until 5) {
                    val a = Math.toRadians(-90.0 + i * 72.0)
                    val inner = Offset(
                        center.x + cos(a).toFloat() * radius * 0.36f,
                        center.y + sin(a).toFloat() * radius * 0.36f
                    )
                    val outer = Offset(
                        center.x + cos(a).toFloat() * radius * 0.83f,
                        center.y + sin(a).toFloat() * radius * 0.83f
                    )
                    drawLine(secondary, inner, outer, strokeWidth = stroke * 0.72f, cap = StrokeCap.Round)
                }
            }
            "Settings" -> {
                val center = Offset(cx, cy)
                drawCircle(tint, radius = u * 0.23f, center = center, style = Stroke(width = stroke))
                drawCircle(secondary, radius = u * 0.08f, center = center, style = Stroke(width = stroke))
                // Eight teeth, 45° apart, run from 0.30u to 0.40u, so they stand clear of the
                // 0.23u ring.
                repeat(8) { index ->
                    val a = Math.toRadians(index * 45.0)
                    drawLine(
                        tint,
                        Offset(center.x + cos(a).toFloat() * u * 0.30f, center.y + sin(a).toFloat() * u * 0.30f),
                        Offset(center.x + cos(a).toFloat() * u * 0.40f, center.y + sin(a).toFloat() * u * 0.40f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                }
            }
            "Favourites" -> {
                val outer = Offset(cx, cy)
                val r = u * 0.39f
                val path = Path()
                // Ten vertices 36° apart alternate between the tip radius and 0.43 of it. Even
                // indices are tips, so index 0 at -90° puts a point at the top.
                for (i in 0 until 10) {
                    val radius = if (i % 2 == 0) r else r * 0.43f
                    val a = Math.toRadians(-90.0 + i * 36.0)
                    val point = Offset(outer.x + cos(a).toFloat() * radius, outer.y + sin(a).toFloat() * radius)
                    if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                }
                path.close()
                drawPath(path, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
            "MultiView" -> {
                val tileStroke = 1.05.dp.toPx()
                // The tiles are symmetric: the left one spans 0.1458 to 0.4688 of the width, and
                // the right one ends at 0.8542, which is 1 - 0.1458. That leaves a gap of about
                // 0.0625 of the width between them.
                val tileRadius = CornerRadius(size.width * 0.041666668f, size.width * 0.041666668f)
                drawRoundRect(
                    tint,
                    Offset(size.width * 0.14583333f, size.height * 0.22916667f),
                    Size(size.width * 0.32291666f, size.height * 0.5416667f),
                    cornerRadius = tileRadius,
                    style = Stroke(width = tileStroke)
                )
                drawRoundRect(
                    tint,
                    Offset(size.width * 0.53125f, size.height * 0.22916667f),
                    Size(size.width * 0.32291666f, size.height * 0.5416667f),
                    cornerRadius = tileRadius,
                    style = Stroke(width = tileStroke)
                )
            }
            else -> {
                drawCircle(tint, radius = u * 0.15f, center = Offset(cx, cy))
            }
        }
    }
}

/**
 * Bordered panel with its title sitting on the top edge. One source is centred; otherwise children
 * are spaced 30dp apart.
 */
@Composable
private fun HomeDestinationSection(
    title: String,
    modifier: Modifier = Modifier,
    singleSource: Boolean,
    content: @Composable RowScope.() -> Unit
) {
    val p = LocalBelvaLinPalette.current
    val shape = RoundedCornerShape(26.dp)
    val escapeHatchFocus = LocalEscapeHatchFocus.current
    Box(
        modifier = modifier
            .clip(shape)
            .background(p.esg)
            .border(1.dp, p.accentGoldSoft, shape)
            .panelFocusItem(shape)
            .onFocusChanged { if (it.isFocused) escapeHatchFocus.requestFocus() },
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            title,
            color = p.invertedInk,
            fontFamily = NeutraFont,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier
                .offset(y = (-15).dp)
                .clip(RoundedCornerShape(14.dp))
                .background(p.pageBg)
                .padding(horizontal = 13.dp, vertical = 5.dp)
        )

        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 27.dp, end = 14.dp, top = 28.dp, bottom = 18.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = if (singleSource) Arrangement.Center else Arrangement.spacedBy(30.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )
        }
    }
}

@Composable
private fun HomeCanvasDivider() {
    val p = LocalBelvaLinPalette.current
    BoxWithConstraints(Modifier.height(64.dp).width(360.dp)) {
        // Built once from the palette present at first composition.
        val dividerRing = remember {
            listOf(
                0.0f to p.pageBg.copy(alpha = 0.84f),
                0.22f to p.accentGold.copy(alpha = 0.96f),
                0.45f to p.esg.copy(alpha = 0.94f),
                0.72f to p.accentGold.copy(alpha = 0.66f),
                1.0f to p.pageBg.copy(alpha = 0.78f),
            )
        }
        Canvas(Modifier.fillMaxSize()) {
            // These are raw pixels, not dp. The oval is 1450 - 66 = 1384 px across, with its left
            // edge at 360 - 725 = -365 and its top at 48. Only its upper arc comes near the
            // 64dp-tall box.
            val ring = 1450f
            drawOval(
                brush = Brush.sweepGradient(*dividerRing.toTypedArray(), center = Offset((ring / 2f).toFloat(), (ring / 2f).toFloat())),
                topLeft = Offset(360f - (ring / 2f).toFloat(), 34f + 14f),
                size = Size(((ring - 66f).toFloat()), ((ring - 66f).toFloat()))
            )
        }
    }
}

@Composable
private fun HomeCanvasAction(
    title: String,
    graphic: HomeGraphic,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    onClick: () -> Unit
) {
    val p = LocalBelvaLinPalette.current
    // Drives the gold highlight layer below.
    var focused by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier
            .height(58.dp)
            .width(if (large) 172.dp else if (graphic == HomeGraphic.MultiView) 116.dp else 136.dp)
            .onFocusChanged { focused = it.isFocused }
            .focusRingOnFocus(RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
    ) {
        val actionWidth = constraints.maxWidth.toFloat()
        val actionHeight = constraints.maxHeight.toFloat()
        // sx carries density as well as scale. A standard action at density 2 gives 272 / 136 = 2.
        // MultiView is 116 wide but divided by 136, so its artwork shrinks to about 0.85 of the
        // standard size.
        val sx = actionWidth / if (large) 172f else 136f
        val sy = actionHeight / 58f
        Canvas(Modifier.matchParentSize()) {
            // The base plate is inset 4.5 horizontally and 7.5 vertically in scaled units.
            drawRoundArea(
                left = 4.5f * sx,
                top = 7.5f * sy,
                right = actionWidth - 4.5f * sx,
                bottom = actionHeight - 7.5f * sy,
                radius = 15f * sx,
                topColor = p.pageBg.copy(alpha = 0.82f),
                bottomColor = p.pageBg.copy(alpha = 0.96f)
            )
            // Always drawn. Its fill and stroke are transparent when unfocused, so focus changes
            // only colour and never layout.
            drawRoundArea(
                left = 1f.dp.toPx(),
                top = 1f.dp.toPx(),
                right = actionWidth - 1f,
                bottom = actionHeight - 1f,
                radius = 15f * sx,
                topColor = if (focused) p.accentGold.copy(alpha = 0.18f) else Color.Transparent,
                bottomColor = if (focused) p.accentGold.copy(alpha = 0.36f) else Color.Transparent,
                strokeWidth = 1f.dp.toPx(),
                strokeColor = if (focused) p.accentGold.copy(alpha = 0.88f) else Color.Transparent
            )

            // Every icon and label is centred on this line. The label x values differ per graphic
            // so the text clears each icon's width.
            val centerY = actionHeight / 2f
            val iconStroke = 1.45f * sx
            when (graphic) {
                HomeGraphic.Search -> {
                    val center = Offset(18.9f * sx, centerY)
                    drawCircle(
                        p.chrome,
                        radius = 6.6f * sx,
                        center = center,
                        style = Stroke(width = iconStroke)
                    )
                    drawLine(
                        p.accentGold,
                        Offset(21.9f * sx, centerY + 3f * sx),
                        Offset(25.7f * sx, centerY + 6.8f * sx),
                        strokeWidth = 1.45f * sx,
                        cap = StrokeCap.Round
                    )
                    drawActionLabel(title, 42f * sx, centerY, sx, p.chrome)
                }
                HomeGraphic.Sports -> {
                    val center = Offset(18.4f * sx, centerY)
                    val ball = 6.1f * sx
                    drawCircle(p.chrome, radius = ball, center = center, style = Stroke(width = iconStroke))
                    // A horizontal bar and two diagonals, each ±3.7 units tall, cross at the ball
                    // centre.
                    drawLine(p.chrome, Offset(12.6f * sx, centerY), Offset(24.2f * sx, centerY), strokeWidth = 1.15f * sx, cap = StrokeCap.Round)
                    drawLine(p.chrome, Offset(14.4f * sx, centerY - 3.7f * sx), Offset(22.5f * sx, centerY + 3.7f * sx), strokeWidth = 1.15f * sx, cap = StrokeCap.Round)
                    drawLine(p.chrome, Offset(14.4f * sx, centerY + 3.7f * sx), Offset(22.5f * sx, centerY - 3.7f * sx), strokeWidth = 1.15f * sx, cap = StrokeCap.Round)
                    drawActionLabel(title, 41.5f * sx, centerY, sx, p.chrome)
                }
                HomeGraphic.Settings -> {
                    val center = Offset(19.4f * sx, centerY)
                    drawCircle(p.chrome, radius = 5.7f * sx, center = center, style = Stroke(width = iconStroke))
                    drawCircle(p.accentGold, radius = 2.1f * sx, center = center, style = Stroke(width = 1.25f * sx))
                    // Six teeth, 60° apart, run from 7.7 to 10.7 units, outside the 5.7-unit rim.
                    repeat(6) { index ->
                        val a = Math.toRadians(index * 60.0)
                        val inner = 7.7f * sx
                        val outer = 10.7f * sx
                        drawLine(
                            p.chrome,
                            Offset(center.x + cos(a).toFloat() * inner, center.y + sin(a).toFloat() * inner),
                            Offset(center.x + cos(a).toFloat() * outer, center.y + sin(a).toFloat() * outer),
                            strokeWidth = 1.2f * sx,
                            cap = StrokeCap.Round
                        )
                    }
                    drawActionLabel(title, 42.4f * sx, centerY, sx, p.chrome)
                }
                HomeGraphic.Favourites -> {
                    val center = Offset(19.2f * sx, centerY)
                    val path = Path()
                    val points = 5
                    val outerR = 6.8f * sx
                    val innerR = 3.4f * sx
                    for (i in 0 until points * 2) {
                        val radius = if (i % 2 == 0) outerR else innerR
                        // With 5 points the step is 360 / 10 = 36°. Even indices use outerR, so
                        // the star points up, and its inner corners sit at half the tip radius.
                        val a = Math.toRadians(-90.0 + i * (360.0 / (points * 2)))
                        val point = Offset(center.x + cos(a).toFloat() * radius, center.y + sin(a).toFloat() * radius)
                        if (i == 0) {
                            path.moveTo(point.x, point.y)
                        } else {
                            path.lineTo(point.x, point.y)
                        }
                    }
                    path.close()
                    drawPath(path, p.chrome, style = Stroke(width = 1.2f * sx, cap = StrokeCap.Round))
                    drawActionLabel(title, 42.2f * sx, centerY, sx, p.chrome)
                }
                HomeGraphic.MultiView -> {
                    // Two tiles, 7.5 and 7.6 units wide, with a gap of 4 units, both filled with
                    // mint top to bottom.
                    drawRoundArea(4.5f * sx, centerY - 4.2f * sx, 12f * sx, centerY + 4.2f * sx, 2f * sx, p.mint, p.mint, strokeWidth = 1.25f * sx)
                    drawRoundArea(16f * sx, centerY - 4.2f * sx, 23.6f * sx, centerY + 4.2f * sx, 2f * sx, p.mint, p.mint, strokeWidth = 1.25f * sx)
                    drawActionLabel(title, 34.3f * sx, centerY, sx, p.chrome)
                }
            }
        }
    }
}
