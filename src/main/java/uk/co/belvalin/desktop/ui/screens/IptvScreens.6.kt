package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

@Composable
private fun IptvBackButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    // Hover and keyboard focus share one highlight, so both pointer and keyboard users see the
    // same state.
    val active = hovered || focused
    // onFocusChanged comes before focusable so it sees that node's focus. clip comes before
    // background so the fill takes the rounded shape. clickable comes before height and padding so
    // the whole 38 dp box responds.
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x553F647F) else BelvaLinThemedColor(0x3035536A))
            .border(
                1.dp,
                if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder,
                RoundedCornerShape(2.dp),
            )
            .clickable(onClick = onClick)
            .focusable()
            .height(38.dp)
            .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "‹  Back to Home",
            color = if (active) Color.White else BelvaLinThemedColor(0xFFD9E5EE),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun IptvSelect(
    label: String,
    value: String,
    options: List<String>,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }

    // The trigger is clamped to 168–230 dp whatever modifier the caller passes.
    Box(modifier = modifier.widthIn(min = 168.dp, max = 230.dp), contentAlignment = Alignment.CenterEnd) {
        BelvaLinButton(
            text = label,
            subtitle = value,
            modifier = Modifier.fillMaxWidth(),
            width = null,
            height = 66.dp,
            onClick = { open = true },
        )

        // The menu width is the longest option's character count, at least 18, times 12.6 dp. For
        // example, 18 or fewer characters give 226.8 dp and 30 characters give 378 dp. An empty
        // list falls back to the 18-character minimum.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier
                .width((maxOf(options.maxOfOrNull { it.length } ?: 1, 18) * 12.6).dp)
                .background(BelvaLinColors.menuBackground)
                .border(1.dp, BelvaLinColors.panelBorderStrong),
        ) {
            // The bold entry is found by comparing the text with value. Each click closes the menu
            // before onChange runs.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            option,
                            color = BelvaLinColors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (option == value) FontWeight.ExtraBold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        open = false
                        onChange(option)
                    },
                )
            }
        }
    }
}

@Composable
private fun IptvConnectRequired(onNavigate: (BelvaLinSection) -> Unit) {
    IptvPanel(modifier = Modifier.fillMaxWidth().height(210.dp)) {
        iptvConnectRequiredContent(onNavigate = onNavigate)
    }
}

@Composable
private fun IptvCategorySidebar(
    title: String,
    count: String,
    categories: List<uk.co.belvalin.desktop.data.iptv.XtreamCategory>,
    selectedId: String,
    onSelect: (uk.co.belvalin.desktop.data.iptv.XtreamCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    IptvPanel(modifier = modifier) {
        iptvCategorySidebarContent(categories = categories, selectedId = selectedId, onSelect = onSelect, title = title, count = count)
    }
}

@Composable
private fun IptvCategorySelect(
    title: String,
    count: String,
    value: String,
    categories: List<uk.co.belvalin.desktop.data.iptv.XtreamCategory>,
    onSelect: (uk.co.belvalin.desktop.data.iptv.XtreamCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open state is local to each select and resets when it leaves composition.
    var open by remember { mutableStateOf(false) }

    Box(modifier = modifier.widthIn(min = 230.dp, max = 320.dp), contentAlignment = Alignment.CenterEnd) {
        // The count is appended after two spaces only when it is not blank, so the subtitle never
        // ends in stray spacing.
        BelvaLinButton(
            text = title,
            subtitle = if (count.isNotBlank()) "$value  $count" else value,
            width = null,
            height = 66.dp,
            modifier = Modifier.fillMaxWidth(),
            onClick = { open = true },
        )

        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier
                .width(380.dp)
                .height(520.dp)
                .background(BelvaLinColors.menuBackground)
                .border(1.dp, BelvaLinColors.panelBorderStrong),
        ) {
            // A synthetic "all" category is put first, so onSelect can receive an id that is not
            // in categories.
            val options = listOf(uk.co.belvalin.desktop.data.iptv.XtreamCategory("all", "All Categories")) + categories
            // The bold entry is found by comparing the name with value, so categories sharing a
            // name are all bolded.
            options.forEach { category ->
                DropdownMenuItem(
                    text = {
                        Text(
                            category.name,
                            color = BelvaLinColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (category.name == value) FontWeight.ExtraBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        open = false
                        onSelect(category)
                    },
                )
            }
        }
    }
}

@Composable
private fun IptvPanel(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    // Padding comes after background and border, so content sits 18 dp inside the border.
    Box(
        modifier = modifier
            .background(BelvaLinColors.panelBackgroundStrong)
            .border(1.dp, BelvaLinColors.panelBorder)
            .padding(18.dp),
        contentAlignment = contentAlignment,
    ) {
        content()
    }
}
