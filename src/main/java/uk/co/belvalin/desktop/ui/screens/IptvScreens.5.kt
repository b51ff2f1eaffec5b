package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Shared shell layout for IPTV screens: a title row with a back button,
// then the screen content.
@Composable
private fun IptvScreenShell(title: String, onBackHome: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(28.dp), Arrangement.Top, Alignment.Start) {
        // Centres the tall title text and the back button on one line despite their different
        // heights.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = BelvaLinColors.textPrimary, fontSize = 29.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all leftover row width, so the back button sits at the
            // right edge whatever the title's length.
            Spacer(Modifier.weight(1f))
            IptvBackButton(onBackHome)
        }
        // Fixed gap keeps every screen's content starting at the same offset below the header.
        Spacer(Modifier.height(18.dp))
        content()
    }
}
