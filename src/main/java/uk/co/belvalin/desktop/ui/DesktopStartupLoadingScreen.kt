/*
 * Draws a full-window startup splash: a themed linear gradient, two radial glows painted over it
 * on a canvas, then a centred column with logo, wordmark, a thin fading divider and a spinner with
 * a caption. Colours come from the theme palette, from BelvaLinThemedColor values, and from one
 * fixed wordmark colour. It takes no parameters and keeps no state.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemeController
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

@Composable
fun DesktopStartupLoadingScreen() {
    val palette = BelvaLinThemeController.palette
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(palette.startupBackground)),
    ) {
        // Box children draw in order, so this canvas sits above the background gradient and below
        // the centred column.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Scaling both radii by the larger side lets each glow reach across the window in
            // either orientation; at 1200x800 this gives 1200.
            val maxDimension = maxOf(size.width, size.height)
            // The ambient glow is centred near the top left; at 1200x800 the centre is (324, 128)
            // with radius 840.
            drawRect(
                brush = Brush.radialGradient(
                    colors = palette.startupAmbient,
                    center = Offset(size.width * 0.27f, size.height * 0.16f),
                    radius = maxDimension * 0.70f,
                ),
            )
            // The shade is drawn second, over the ambient glow, centred near the bottom right; at
            // 1200x800 the centre is (984, 672) with radius 936. Reversing the list puts its last
            // colour at the centre, because radial gradients run from the centre outward.
            drawRect(
                brush = Brush.radialGradient(
                    colors = palette.startupShade.reversed(),
                    center = Offset(size.width * 0.82f, size.height * 0.84f),
                    radius = maxDimension * 0.78f,
                ),
            )
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description marks the logo as decorative, so accessibility services skip it.
            Image(
                painter = painterResource("belvalin.png"),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
            )
            Spacer(Modifier.height(15.dp))
            // This colour is a fixed literal, so the wordmark does not change with the palette.
            Text(
                text = "BELVALIN",
                color = Color(0xFFF7FAFD),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.10.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The line is 1dp high and transparent at both ends, so it fades out toward its edges.
            Box(
                modifier = Modifier
                    .width(132.dp)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                BelvaLinThemedColor(0x7B9BC0D8L),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is given, so the indicator spins indefinitely for as long as
                // this screen is shown.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = palette.accentText,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "STARTING BELVALIN",
                    color = BelvaLinThemedColor(0xFF9FB2C0),
                    fontSize = 7.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.65.sp,
                )
            }
        }
    }
}
