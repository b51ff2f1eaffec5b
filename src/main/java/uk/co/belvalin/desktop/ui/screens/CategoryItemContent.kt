package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * One row of the category management list: name and status on the left,
 * show/hide, pin/unpin and move up/down buttons on the right.
 */
class CategoryItemContent(
    private val items: List<XtreamCategory>,
    private val preferences: BelvaLinIptvCategoryPreferences,
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val sectionDelegate: MutableState<*>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or this throws.
        val category = items[index]
        // Both flags are read from the preferences on every composition, not kept as local state.
        val hidden = preferences.hiddenIds.contains(category.id)
        val pinned = preferences.pinnedIds.contains(category.id)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(1228231530L))
                .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
                .padding(vertical = 0.dp, horizontal = 12.dp),
        ) {
            // Weight 1 gives the text the width left after the fixed buttons, so a long name is
            // cut with an ellipsis instead of pushing the buttons out of the row.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1F)
            ) {
                Text(
                    text = category.name,
                    color = if (hidden) BelvaLinColors.textDim else BelvaLinColors.textPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Yields "Visible" or "Hidden", with " • Pinned" added when pinned, e.g. "Hidden •
                // Pinned".
                Text(
                    text = listOfNotNull(
                        if (hidden) "Hidden" else "Visible",
                        if (pinned) "Pinned" else null
                    ).joinToString(" • "),
                    color = if (pinned) BelvaLinColors.brandBlue else BelvaLinColors.textMuted,
                    fontSize = 8.sp
                )
            }
            MiniSettingsButton(
                text = if (hidden) "Show" else "Hide",
                onClick = remember(scope, state, category, hidden) { ToggleHidden(scope, state, category, hidden, sectionDelegate) },
            )
            Spacer(Modifier.width(5.dp))
            MiniSettingsButton(
                text = if (pinned) "Unpin" else "Pin",
                onClick = remember(scope, state, category, pinned) { TogglePinned(scope, state, category, pinned, sectionDelegate) },
            )
            Spacer(Modifier.width(5.dp))
            MiniSettingsButton(
                text = "↑",
                onClick = remember(scope, state, category) { MoveUp(scope, state, category, sectionDelegate) },
            )
            Spacer(Modifier.width(4.dp))
            MiniSettingsButton(
                text = "↓",
                onClick = remember(scope, state, category) { MoveDown(scope, state, category, sectionDelegate) },
            )
        }
    }
}
