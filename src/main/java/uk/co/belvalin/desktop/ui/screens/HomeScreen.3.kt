package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.focusBorder
import uk.co.belvalin.desktop.ui.theme.glassFocusedEnd
import uk.co.belvalin.desktop.ui.theme.glassFocusedStart
import uk.co.belvalin.desktop.ui.theme.glassSurfaceEnd
import uk.co.belvalin.desktop.ui.theme.primaryText
import uk.co.belvalin.desktop.ui.theme.secondaryTextBright

// A focusable, hoverable utility button with a utility icon and a label; while hovered or
// focused it is drawn with a gradient background and a border.
@Composable
private fun HomeUtilityButton(title: String, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; hoverable emits into it and hover is
    // collected back from it.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Written by onFocusChanged, which sits before focusable in the chain so it observes that
    // focus target.
    var focused by remember { mutableStateOf(false) }
    // Mouse hover and keyboard focus share one highlighted look.
    val active = hovered || focused
    val shape = RoundedCornerShape(2.dp)
    // Clip precedes background and border so both follow the rounded shape; padding comes last, so
    // the whole padded area stays clickable.
    Row(
        modifier = Modifier
            .height(30.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource = interactionSource)
            .clip(shape)
            .background(
                if (active) {
                    Brush.linearGradient(listOf(glassFocusedStart.copy(alpha = 0.62f), glassFocusedEnd.copy(alpha = 0.48f), glassSurfaceEnd.copy(alpha = 0.28f)))
                } else {
                    // A transparent SolidColor keeps both branches a Brush for the same background
                    // call.
                    SolidColor(Color.Transparent)
                }
            )
            .border(if (active) 1.dp else 0.dp, if (active) focusBorder.copy(alpha = 0.72f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HomeUtilityIcon(title = title, active = active)
        Spacer(Modifier.width(5.dp))
        // One line only, so the label cannot outgrow the fixed 30dp row height.
        Text(title, color = if (active) primaryText else secondaryTextBright, fontSize = 8.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
    }
}
