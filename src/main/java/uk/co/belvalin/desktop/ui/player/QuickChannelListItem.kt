package uk.co.belvalin.desktop.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

private class QuickChannelListItem(
    private val items: List<XtreamStream>,
    private val selectedIndex: Int,
    private val state: BelvaLinDesktopState,
    private val onSelect: (Int) -> Unit,
) {
    //region Methods
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws.
        val channel = items[index]
        // Highlighted when it is the selected row or the channel currently playing
        val active = index == selectedIndex || channel.id == state.playbackSession?.mediaId
        // Clip comes before background so the highlight has rounded corners, and clickable comes
        // before padding so the padded area also takes clicks.
        val itemModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(if (active) BelvaLinThemedColor(0xFF355B78) else Color.Transparent)
            .clickable { onSelect(index) }
            .padding(horizontal = 9.dp, vertical = 8.dp)
        
        Row(itemModifier, verticalAlignment = Alignment.CenterVertically){ 
            // One-based position padded to two digits: index 0 shows "01", index 9 shows "10";
            // from index 99 it shows "100" with no truncation.
            Text((index + 1).toString().padStart(2, '0'), Modifier.width(28.dp), color = BelvaLinThemedColor(0xFF7892A7), fontSize = 8.sp)
            // The initial is the fallback; an empty name gives an empty string.
            RemoteArtwork(channel.iconUrl, channel.name, Modifier.size(28.dp), ContentScale.Fit, channel.name.take(1).uppercase())
            Spacer(Modifier.width(9.dp))
            // Weight lets the name take the remaining width, so long names end in an ellipsis on
            // one line.
            Text(channel.name, Modifier.weight(1f), color = if (active) Color.White else BelvaLinThemedColor(0xFFD2DAE1), fontSize = 10.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
    
    //endregion
}
