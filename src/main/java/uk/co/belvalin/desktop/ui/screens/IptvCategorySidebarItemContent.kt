package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Row for one category in the sidebar; the selected one is highlighted.
internal fun IptvCategorySidebarItemContent(
    items: List<XtreamCategory>,
    selectedId: String,
    onSelect: (XtreamCategory) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val category = items[index]
    val active = category.id == selectedId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(
                if (active) BelvaLinThemedColor(0x4A547B98L) else Color.Transparent,
            )
            .border(
                width = if (active) 1.dp else 0.dp,
                color = if (active) BelvaLinColors.panelBorderStrong else Color.Transparent,
                shape = RoundedCornerShape(2.dp),
            )
            .clickable { onSelect(category) }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3dp accent bar, 22dp tall and centred in the 44dp row, shows on every row. It is brand
        // blue when active and a faint tint otherwise.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(22.dp)
                .background(
                    if (active) BelvaLinColors.brandBlue else BelvaLinThemedColor(0x244F86A8L),
                ),
        )
        // The 10dp gap matches the row's horizontal padding.
        Spacer(modifier = Modifier.width(10.dp))
        // The active label is brighter and semibold. One line with an ellipsis stops a long
        // category name from wrapping past the fixed 44dp row height.
        Text(
            text = category.name,
            color = if (active) BelvaLinColors.textPrimary else BelvaLinColors.textMuted,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
