package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Football screen header: a title and subtitle with a back action on the right.
@Composable
private fun FootballHeader(title: String, subtitle: String, onBack: () -> Unit) {
    // Centers the back action against the two-line title column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(title, color = BelvaLinColors.TextPrimary, fontSize = 29.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = BelvaLinColors.TextMuted, fontSize = 10.sp)
        }
        // The weighted spacer takes all leftover row width, which pushes the back action to the
        // right edge however long the title is.
        Spacer(Modifier.weight(1f))
        FootballAction("‹  Back", selected = false, onClick = onBack)
    }
}
