/*
 * Two small branding composables: the app icon drawn from a resource at a chosen square size, and
 * a text run with caller-set colour and size.
 */
package uk.co.belvalin.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * The app's icon, belvalin.png, drawn as a square of the given size.
 */
@Composable
fun BelvaLinLogo(size: Dp) {
    // A null contentDescription marks the logo as decoration for accessibility services.
    Image(painterResource("belvalin.png"), contentDescription = null, modifier = Modifier.size(size))
}

/**
 * A thin wrapper over Text that exposes only colour and font size.
 */
@Composable
fun BelvaLinText(text: String, color: Color, fontSize: TextUnit) {
    Text(text, color = color, fontSize = fontSize)
}
