package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.components.BelvaLinLoadingState
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Full-size centred loading placeholder for the football screen.
@Composable
private fun FootballLoading(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        BelvaLinLoadingState(text)
    }
}

// Panel shown while the provider TV guide is being scanned.
@Composable
private fun FootballScanning() {
    // Modifier order matters: the background is drawn before the border and isn't clipped to the
    // shape, so the fill keeps square corners under the 2dp rounded border, and the 16dp padding
    // comes last so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BelvaLinColors.panel)
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the indicator spins indefinitely; the scan's
            // progress isn't shown.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = BelvaLinColors.textSecondary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Scanning provider TV Guide…",
                color = BelvaLinColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = "BelvaLin is checking the next 24 hours across your Live TV channels.",
            color = BelvaLinColors.textSecondary,
            fontSize = 10.sp
        )
        // No spacer precedes this line, so it sits directly under the previous text, while the 7dp
        // spacer above separates both from the heading row.
        Text(
            text = "Depending on the size of your IPTV provider's channel list, this scan can take a little longer.",
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp
        )
    }
}
