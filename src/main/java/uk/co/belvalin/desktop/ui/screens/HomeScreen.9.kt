package uk.co.belvalin.desktop.ui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Draws the artwork for a home card, choosing the drawing by the card's graphic; a focused card gets a thicker stroke.
private fun DrawScope.drawHomeCardArtwork(
    focused: Boolean,
    graphic: HomeGraphic,
    c: Color,
    c2: Color,
) {
    // Every position and size is a fraction of the card's width or height, so the artwork scales
    // with the card. Only the stroke width is a fixed pixel value.
    val w = size.width
    val h = size.height
    val stroke = if (focused) 3.2f else 2.6f

    when (graphic) {
        HomeGraphic.LIVE_TV -> {
            drawRoundRect(
                color = c,
                topLeft = Offset(w * 0.18f, h * 0.23f),
                size = Size(w * 0.64f, h * 0.43f),
                cornerRadius = CornerRadius(w * 0.045f),
                style = Stroke(width = stroke),
            )
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.23f, h * 0.28f),
                size = Size(w * 0.54f, h * 0.33f),
                cornerRadius = CornerRadius(w * 0.03f),
                style = Stroke(width = stroke * 0.55f),
            )
            // The stand starts at 0.67h, just under the screen's bottom edge at 0.23 + 0.43 =
            // 0.66h.
            drawLine(c, Offset(w * 0.50f, h * 0.67f), Offset(w * 0.50f, h * 0.77f), stroke)
            drawLine(c, Offset(w * 0.38f, h * 0.78f), Offset(w * 0.62f, h * 0.78f), stroke)
        }
        HomeGraphic.MOVIES -> {
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.18f, h * 0.20f),
                size = Size(w * 0.64f, h * 0.56f),
                cornerRadius = CornerRadius(w * 0.05f),
                style = Stroke(width = stroke),
            )
            // Sprocket holes sit at x = 0.25, 0.40, 0.55 and 0.70 of w. The last one ends at
            // 0.755w, inside the frame's right edge at 0.82w.
            repeat(4) { i ->
                val x = w * (0.25f + i * 0.15f)
                drawRoundRect(c2, Offset(x, h * 0.24f), Size(w * 0.055f, h * 0.055f), CornerRadius(2f))
                drawRoundRect(c2, Offset(x, h * 0.66f), Size(w * 0.055f, h * 0.055f), CornerRadius(2f))
            }
            val play = Path().apply {
                moveTo(w * 0.45f, h * 0.36f)
                lineTo(w * 0.45f, h * 0.61f)
                // The tip's y of 0.485h is midway between 0.36h and 0.61h, so the triangle is
                // symmetric.
                lineTo(w * 0.63f, h * 0.485f)
                close()
            }
            drawPath(play, c)
        }
        HomeGraphic.SERIES -> {
            repeat(3) { i ->
                val offset = i * w * 0.075f
                val color = if (i == 0) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.22f + offset, h * 0.25f - offset * 0.15f),
                    size = Size(w * 0.47f, h * 0.49f),
                    cornerRadius = CornerRadius(w * 0.035f),
                    style = Stroke(width = stroke),
                )
            }
            drawLine(c2, Offset(w * 0.34f, h * 0.48f), Offset(w * 0.59f, h * 0.48f), stroke * 0.6f)
            drawLine(c2, Offset(w * 0.34f, h * 0.57f), Offset(w * 0.55f, h * 0.57f), stroke * 0.6f)
        }
        HomeGraphic.LIBRARIES -> {
            // The tile side and gap come only from w, so the tiles stay square. The top-left and
            // bottom-right tiles use c.
            val s = w * 0.23f
            val gap = w * 0.07f
            val startX = w * 0.20f
            val startY = h * 0.22f
            for (row in 0..1) for (col in 0..1) {
                val color = if (row == col) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(startX + col * (s + gap), startY + row * (s + gap)),
                    size = Size(s, s),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
            }
        }
        HomeGraphic.COLLECTIONS -> {
            // The columns start 0.21w apart and are 0.19w wide, leaving 0.02w gaps. The last one
            // ends at 0.79w, inside the outer frame, which runs from 0.14w to 0.86w.
            for (i in 0..2) {
                val tone = if (i == 1) c else c2
                drawRoundRect(
                    color = tone,
                    topLeft = Offset(w * (0.18f + i * 0.21f), h * 0.26f),
                    size = Size(w * 0.19f, h * 0.46f),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
            }
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.14f, h * 0.18f),
                size = Size(w * 0.72f, h * 0.62f),
                cornerRadius = CornerRadius(w * 0.04f),
                style = Stroke(width = stroke * 0.55f),
            )
        }
        HomeGraphic.SERVER -> {
            repeat(3) { i ->
                val y = h * (0.22f + i * 0.20f)
                val color = if (i == 1) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.24f, y),
                    size = Size(w * 0.52f, h * 0.13f),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
                // 0.065h is half the row height of 0.13h, so the dot sits on the row's vertical
                // centre.
                drawCircle(c, w * 0.018f, Offset(w * 0.68f, y + h * 0.065f))
            }
        }
    }
}
