package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

@Composable
private fun HomeCanvasAction(
    title: String,
    graphic: HomeGraphic,
    modifier: Modifier = Modifier,
    large: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Focus is tracked separately because focusable() gets no interaction source, so the hover
    // source never sees keyboard focus.
    var focused by remember { mutableStateOf(false) }
    // Pointer hover and keyboard focus share one highlighted look.
    val active = hovered || focused
    val shape = RoundedCornerShape(2.dp)

    // Order matters here. Padding comes first, so the highlight sits inset from the outer bounds.
    // Clip precedes background and clickable so the gradient and ripple follow the rounded shape.
    // onFocusChanged must precede focusable to observe its focus.
    Box(
        modifier = modifier
            .padding(horizontal = if (large) 7.dp else 4.dp, vertical = if (large) 6.dp else 3.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(shape)
            .background(
                if (active) Brush.linearGradient(listOf(BelvaLinColors.focusA, BelvaLinColors.focusB, BelvaLinColors.focusC))
                else SolidColor(Color.Transparent),
            )
            .border(
                width = if (active) 1.dp else 0.dp,
                color = if (active) BelvaLinColors.panelBorderStrong else Color.Transparent,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // Thin top sheen spanning the middle 72% of the tile, drawn only while active.
        if (active) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(0.72f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, BelvaLinThemedColor(0xAED9F1FF), Color.Transparent),
                        ),
                    ),
            )
        }
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The artwork is passed hover only, so keyboard focus alone does not change its state.
            HomeCardArtwork(
                graphic = graphic,
                focused = hovered,
                modifier = Modifier.size(if (large) 108.dp else 84.dp),
            )
            Spacer(Modifier.height(if (large) 20.dp else 15.dp))
            // A single line with an ellipsis keeps tile height fixed whatever the title length.
            Text(
                title,
                color = if (active) Color.White else BelvaLinThemedColor(0xFFDDE7EE),
                fontSize = if (large) 20.sp else 17.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(7.dp))
            // Underline grows from 28dp to 68dp and brightens when active. Both ends fade to
            // transparent.
            Box(
                modifier = Modifier
                    .width(if (active) 68.dp else 28.dp)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                if (active) BelvaLinThemedColor(0xFFD8F0FF) else BelvaLinThemedColor(0x5A78B9E6),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
        }
    }
}
