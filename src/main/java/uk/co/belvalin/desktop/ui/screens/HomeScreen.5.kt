package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Section heading centred above a row that fills the remaining height.
@Composable
private fun HomeDestinationSection(
    title: String,
    modifier: Modifier = Modifier,
    singleSource: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // singleSource switches band height (38dp or 29dp) and title size (13sp or 11sp) together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (singleSource) 38.dp else 29.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                color = BelvaLinThemedColor(0xFFF3F8FC),
                fontSize = if (singleSource) 13.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.35.sp,
            )
        }
        // Weight 1f gives the row all height left after the heading band, so the caller's modifier
        // must bound the column's height; otherwise the row has no remaining space to fill.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Content runs in RowScope, so children can use weight and align within the row.
            content()
        }
    }
}

// Thin vertical divider that fades out at both ends.
@Composable
private fun HomeCanvasDivider() {
    // Height is 60% of the parent, e.g. 60dp in a 100dp parent. The five gradient colours are
    // spread evenly from top to bottom, with transparent ends and the strongest colour in the
    // middle.
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight(0.6f)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        BelvaLinThemedColor(0x285E7F97),
                        BelvaLinThemedColor(0x3D7598B0),
                        BelvaLinThemedColor(0x285E7F97),
                        Color.Transparent,
                    )
                )
            )
    )
}
