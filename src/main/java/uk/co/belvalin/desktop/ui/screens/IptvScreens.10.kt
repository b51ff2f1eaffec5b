package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateKind
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

@Composable
private fun IptvPosterBadge(text: String) {
    // Clipping comes before background so the fill follows the rounded corners; the border reuses
    // the same shape.
    Box(
        modifier = Modifier
            .size(23.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinThemedColor(0xCC132432))
            .border(1.dp, BelvaLinThemedColor(0xA07FB7DA), RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Any text not starting with "No " is shown unchanged as the body under a fixed "Information"
 * title.
 */
@Composable
private fun IptvCatalogueMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Messages starting with "No " are split into a title (up to the first period) and a body.
        val isEmpty = text.startsWith("No ", ignoreCase = true)
        // For "No channels. Add a playlist." the title is "No channels" and the body "Add a
        // playlist.". Without a period the whole text becomes the title and the body is empty,
        // because substringAfter falls back to "".
        BelvaLinContentStateMessage(
            title = if (isEmpty) text.substringBefore('.') else "Information",
            body = if (isEmpty) text.substringAfter('.', "").trim() else text,
            kind = if (isEmpty) BelvaLinContentStateKind.EMPTY else BelvaLinContentStateKind.INFO,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        )
    }
}
