package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
private fun HomeUtilityIcon(title: String, active: Boolean) {
    // Inactive icons use the muted token, and the rear figure derives its colour from this value
    // too.
    val iconColor = if (active) Color.White else BelvaLinTokens.Muted
    Canvas(
        modifier = Modifier.size(14.dp),
        contentDescription = "$title status icon",
    ) {
        // Converted from dp at draw time so line weight tracks screen density, e.g. 2.5px at
        // density 2.
        val stroke = 1.25.dp.toPx()
        // Two outlined figures: a full-strength one in front and a faded one behind it.
        drawCircle(iconColor, radius = size.minDimension * 0.15f, center = Offset(size.width * 0.40f, size.height * 0.34f), style = Stroke(width = stroke))
        // Angles run clockwise from three o'clock, so 200° to 340° draws only the upper curve as
        // shoulders.
        drawArc(
            color = iconColor,
            startAngle = 200f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(size.width * 0.17f, size.height * 0.42f),
            size = Size(size.width * 0.46f, size.height * 0.42f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Rear head radius is 0.11 × 14dp ≈ 1.54dp against 2.1dp in front.
        drawCircle(iconColor.copy(alpha = 0.66f), radius = size.minDimension * 0.11f, center = Offset(size.width * 0.68f, size.height * 0.38f), style = Stroke(width = stroke * 0.85f))
        drawArc(
            color = iconColor.copy(alpha = 0.66f),
            startAngle = 205f,
            sweepAngle = 130f,
            useCenter = false,
            topLeft = Offset(size.width * 0.52f, size.height * 0.49f),
            size = Size(size.width * 0.32f, size.height * 0.29f),
            style = Stroke(width = stroke * 0.85f, cap = StrokeCap.Round),
        )
    }
}
