package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Mirrors the focus state of a playback action into its highlight state.
private fun IptvPlaybackActionFocusChanged(
    focused: MutableState<Boolean>,
    state: FocusState
) {
    // Uses isFocused rather than hasFocus, so the highlight shows only while this action itself
    // holds focus.
    focused.value = state.isFocused
}

// Mirrors the focus state of the back button into its highlight state.
private fun IptvBackButtonFocusChanged(
    focused: MutableState<Boolean>,
    state: FocusState
) {
    focused.value = state.isFocused
}

// Panel content shown when no IPTV account is connected; the button leads to Accounts.
@Composable
private fun IptvConnectRequiredContent(
    onNavigate: (BelvaLinSection) -> Unit
) {
    Column(
        modifier = Modifier.padding(22.dp)
    ) {
        Text(
            text = "Connect IPTV to continue",
            color = BelvaLinColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = "Connect an Xtream-compatible account from Accounts to load Live TV, Movies and Series.",
            color = BelvaLinColors.textMuted,
            fontSize = 12.sp
        )
        // The weighted spacer takes whatever height the Column has left, pushing the button to the
        // bottom of the panel. With no spare height it shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))
        // clip and border use the same 2.dp shape, so the fill and the outline corners line up.
        Box(
            modifier = Modifier
                .width(150.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(1750962095L))
                .border(1.dp, BelvaLinColors.panelBorderStrong, RoundedCornerShape(2.dp))
                .clickable { onNavigate(BelvaLinSection.ACCOUNTS) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Open Accounts",
                color = BelvaLinColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
