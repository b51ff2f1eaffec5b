package uk.co.belvalin.desktop.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import uk.co.belvalin.desktop.ui.theme.accentBright

// Utility icon composable: picks a drawing for each title and animates the
// icon while an update runs.
@Composable
private fun HomeUtilityIcon(title: String, active: Boolean) {
    val iconColor = if (active) accentBright else accentBright.copy(alpha = 0.72f)
    // copy sets alpha outright, so this is 0.62 whether active or not.
    val secondary = iconColor.copy(alpha = 0.62f)
    if (title == "Update" || title.startsWith("Updating")) {
        val isUpdating = title.startsWith("Updating")
        // Both "Update" and "Updating…" titles build the transition, but only "Updating…" applies
        // the angle, so a plain "Update" icon stays upright.
        val transition = rememberInfiniteTransition(label = "homeUpdateRotation")
        val rotation by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(animation = tween(850, easing = LinearEasing)),
            label = "homeUpdateRotationValue",
        )
        Canvas(modifier = Modifier.size(14.dp).rotate(if (isUpdating) rotation else 0f)) {
            drawUpdateIcon(iconColor, this)
        }
        return
    }
    if (title == "Accounts") {
        Canvas(modifier = Modifier.size(14.dp)) {
            drawAccountsIcon(iconColor, this)
        }
        return
    }
    Canvas(modifier = Modifier.size(14.dp)) {
        drawUtilityIcon(title, iconColor, secondary, this)
    }
}
