package uk.co.belvalin.desktop.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Sign-in landing layout. The left column has a fixed width of 520dp, and the right column takes
 * whatever width remains in the Row.
 */
@Composable
fun SignedOutScreen(
    auth: AuthProvider,
    brand: String,
    onShowAuth: () -> Unit,
    onConnectIptv: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .fillMaxHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.78f),
                            Color(0xFF101010),
                            Color(0xFF070707)
                        )
                    )
                )
                .padding(horizontal = 42.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(30.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BelvaLinLogo(modifier = Modifier.size(58.dp))
                    Spacer(Modifier.width(14.dp))
                    Row {
                        BelvaLinText("Media", color = Color.White, fontSize = 12.sp, bold = true, letterSpacing = 3.sp)
                        BelvaLinText("Hub", color = BelvaLinColors.brandBlue, fontSize = 12.sp, bold = true, letterSpacing = 3.sp)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    BelvaLinText("Your cloud.", color = Color.White, fontSize = 48.sp, lineHeight = 50.sp, bold = true)
                    BelvaLinText(
                        "Pick a source. Your media, organised and ready to play.",
                        color = BelvaLinColors.textSecondary,
                        fontSize = 15.sp,
                        lineHeight = 21.sp
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CapabilityLine("StreamVault", "Cloud storage streaming", true)
                    CapabilityLine("Local Library", "Browse files EPG categories", true)
                    CapabilityLine("IPTV Access", "SNAPSNACK XTREME provider streams", true)
                }
            }
            // Brand string shown at low alpha as a footer. Empty text still takes up a line of
            // height.
            Text(brand, color = Color.White.copy(alpha = 0.34f), fontSize = 10.7.sp)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(42.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                BelvaLinText("WELCOME", color = Color.White, fontSize = 19.sp, bold = true)
                BelvaLinText("Tap the card below to get started.", color = BelvaLinColors.textSecondary, fontSize = 11.sp)
                BelvaLinText("StreamVault login; IPTV Access supplies the provider for Local Library and Favourites.", color = BelvaLinColors.textMuted, fontSize = 10.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(26.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Neither source card ever passes active = true here, so both draw the dimmed
                // border and the neutral logo border.
                BrandCard(
                    active = false,
                    accentLeft = BelvaLinColors.brandBlue,
                    accentRight = Color(0xFF36BFFE),
                    logo = {
                        Box(
                            modifier = Modifier.size(70.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Cloud,
                                contentDescription = null,
                                tint = Color(0xFF7AD6FF),
                                modifier = Modifier.size(60.dp)
                            )
                            Icon(
                                Icons.Default.ClosedCaption,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(13.dp)
                            )
                        }
                    },
                    name = "StreamVault",
                    tag = "Cloud streaming",
                    bullets = listOf(
                        "Plan, storage and subscription details",
                        "Latest watch history",
                        "Movies and TV-show shortcuts"
                    ),
                    action = "Connect a source ->",
                    onClick = onShowAuth
                )
                BrandCard(
                    active = false,
                    accentLeft = Color.White,
                    accentRight = BelvaLinColors.brandBlue,
                    logo = {
                        Icon(Icons.Default.Tv, contentDescription = null, tint = Color.Black, modifier = Modifier.size(34.dp))
                    },
                    name = "IPTV Access",
                    tag = "Provider lists",
                    bullets = listOf(
                        "SNAPSNACK XTREME provider lists",
                        "Local Library categories",
                        "Movies & TV filters"
                    ),
                    action = "Add provider lists ->",
                    onClick = onConnectIptv
                )
                // weight(1f) gives this card the width left over after the two fixed 395dp cards
                // and the 26dp gaps. With a narrow window it can shrink to almost nothing.
                UpcomingSourceCard(modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Clickable source card. A 3.5dp accent bar is followed by the logo tile with name and tag, the
 * bullet list, and the action line.
 */
@Composable
private fun BrandCard(
    active: Boolean,
    accentLeft: Color,
    accentRight: Color,
    logo: @Composable () -> Unit,
    name: String,
    tag: String,
    bullets: List<String>,
    action: String,
    onClick: () -> Unit
) {
    // One shape is shared by clip and border, so the gradient and the outline round the same 4dp
    // corners.
    val shape = RoundedCornerShape(4.dp)
    Column(
        modifier = Modifier
            .width(395.dp)
            .heightIn(min = 470.dp)
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        BelvaLinColors.panelHighlight,
                        BelvaLinColors.surface.copy(alpha = 0.78f),
                        BelvaLinColors.surfaceSoft.copy(alpha = 0.62f)
                    )
                )
            )
            .clickable(onClick = onClick)
            .border(1.2.dp, if (active) accentLeft else accentLeft.copy(alpha = 0.72f), shape)
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.5.dp)
                .background(Brush.horizontalGradient(listOf(accentLeft, accentRight)))
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(82.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.055f))
                    .border(1.dp, if (active) accentLeft else Color.White.copy(alpha = 0.12f), RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.Center
            ) { logo() }
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                BelvaLinText(name, color = Color.White, fontSize = 22.sp, bold = true)
                // The tag is always shown upper-cased, whatever case the caller passes.
                BelvaLinText(tag.uppercase(), color = BelvaLinColors.brandBlue, fontSize = 9.sp, bold = true, letterSpacing = 1.sp)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(11.dp), modifier = Modifier.fillMaxWidth()) {
            // An empty bullets list leaves an empty Column, but the 22dp spacing around it still
            // applies.
            bullets.forEach { bullet ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = BelvaLinColors.brandBlue, modifier = Modifier.size(16.dp))
                    BelvaLinText(bullet, color = BelvaLinColors.textPrimary.copy(alpha = 0.86f), fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        }
        BelvaLinText(
            action,
            color = Color.White,
            fontSize = 10.sp,
            bold = true,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Placeholder card with no click handler, so it never reacts to input.
 */
@Composable
private fun UpcomingSourceCard(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)
    Column(
        modifier = modifier
            .heightIn(min = 470.dp)
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        BelvaLinColors.panelHighlight,
                        BelvaLinColors.surface.copy(alpha = 0.78f),
                        BelvaLinColors.surfaceSoft.copy(alpha = 0.62f)
                    )
                )
            )
            .border(1.2.dp, Color.White.copy(alpha = 0.18f), shape)
            .padding(26.dp),
        verticalArrangement = Arrangement.spacedBy(25.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.5.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.35f),
                            BelvaLinColors.brandBlue.copy(alpha = 0.65f),
                            Color(0xFF36BFFE).copy(alpha = 0.62f)
                        )
                    )
                )
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(82.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.055f))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Apps, contentDescription = null, tint = Color.White.copy(alpha = 0.62f), modifier = Modifier.size(36.dp))
            }
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                BelvaLinText("More sources", color = Color.White.copy(alpha = 0.82f), fontSize = 22.sp, bold = true)
                BelvaLinText("COMING SOON", color = BelvaLinColors.brandBlue, fontSize = 9.sp, bold = true, letterSpacing = 1.sp)
            }
        }
        // A single Text with newline breaks; lineHeight 29sp sets the gap between the listed
        // names.
        Text(
            "Google Drive\nOneDrive\nDropbox\nSMB / NAS\nWebDAV",
            color = BelvaLinColors.textPrimary.copy(alpha = 0.76f),
            fontSize = 11.sp,
            lineHeight = 29.sp
        )
    }
}

/**
 * Modal progress overlay for category sync. It fades in and out with visible.
 */
@Composable
fun CategorySyncOverlay(
    visible: Boolean,
    progress: SnacksnackSyncProgress,
    modifier: Modifier = Modifier
) {
    AnimatedVisibility(visible = visible, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.38f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(430.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(BelvaLinColors.panel)
                    .border(1.dp, BelvaLinColors.brandBlue.copy(alpha = 0.62f), RoundedCornerShape(2.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BelvaLinColors.brandBlue, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    BelvaLinText("Syncing IPTV categories", color = Color.White, fontSize = 16.sp, bold = true)
                }
                // The message is shown as given. An empty message still keeps its line.
                BelvaLinText(progress.message, color = Color.White.copy(alpha = 0.78f), fontSize = 11.sp)
                BelvaLinText(
                    listOfNotNull(progress.categoryLabel?.let { "Category: $it" }, progress.tooltip)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = BelvaLinColors.brandBlue,
                    fontSize = 10.sp
                )
                LinearProgressIndicator(
                    progress = { progress.fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = BelvaLinColors.brandBlue,
                    trackColor = Color.White.copy(alpha = 0.12f)
                )
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Fraction is split into three equal stages of 1/3 each. Example, fraction
                    // 0.5: Downloading (0 to 0.333) is ✓, Saving (0.333 to 0.667) is •, and Done
                    // (0.667 to 1.0) is ·.
                    listOf("Downloading", "Saving", "Done").forEachIndexed { index, label ->
                        val stageStart = index / 3f
                        val stageEnd = (index + 1) / 3f
                        val status = when {
                            // A stage is ticked only once fraction reaches its upper bound, so
                            // Done shows ✓ only at fraction 1.0 or above.
                            progress.fraction >= stageEnd -> "✓"
                            // At fraction 0 the first stage already counts as started, because 0
                            // >= 0.
                            progress.fraction >= stageStart -> "•"
                            else -> "·"
                        }
                        Text(
                            "$status $label",
                            modifier = Modifier.weight(1f),
                            color = if (progress.fraction >= stageStart) Color.White.copy(alpha = 0.86f) else Color.White.copy(alpha = 0.52f),
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Segmented switch with one segment per ContentViewMode, in declaration order. The selected
 * segment is drawn white with black content.
 */
@Composable
fun ViewModeToggle(
    viewMode: ContentViewMode,
    onViewModeChange: (ContentViewMode) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinColors.surfaceSoft.copy(alpha = 0.55f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Clicking the already selected mode still calls onViewModeChange.
        ContentViewMode.entries.forEach { mode ->
            val selected = viewMode == mode
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { onViewModeChange(mode) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    when (mode) {
                        ContentViewMode.Grid -> Icons.Default.GridView
                        ContentViewMode.List -> Icons.Default.ViewList
                        ContentViewMode.Cards -> Icons.Default.ViewModule
                    },
                    contentDescription = null,
                    tint = if (selected) Color.Black else Color.White.copy(alpha = 0.62f),
                    modifier = Modifier.size(13.dp)
                )
                BelvaLinText(
                    mode.label,
                    color = if (selected) Color.Black else Color.White.copy(alpha = 0.62f),
                    fontSize = 9.5.sp,
                    bold = selected
                )
            }
        }
    }
}

/**
 * Fixed-size single-line search box. Its background, border and text colours all switch on focus.
 */
@Composable
private fun IptvSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Focus is kept locally and reset when the field leaves composition.
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .width(220.dp)
            .height(34.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(2.dp))
            .background(if (focused) BelvaLinThemedColor(0x4F355F7AL) else BelvaLinThemedColor(0x2635536AL))
            .border(1.dp, if (focused) BelvaLinThemedColor(0xBFD8F0FFL) else BelvaLinThemedColor(0x4F7394ADL), RoundedCornerShape(2.dp))
            .padding(horizontal = 10.dp),
        textStyle = TextStyle(color = if (focused) Color.White else BelvaLinColors.textSecondary, fontSize = 11.sp),
        cursorBrush = SolidColor(BelvaLinColors.brandBlue),
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the value is empty. It is drawn first, so the
                // inner field renders over it.
                if (value.isEmpty()) BelvaLinText(placeholder, color = BelvaLinColors.textMuted, fontSize = 11.sp)
                // The decoration box has to call inner() exactly once, or the field shows no text
                // and takes no input.
                inner()
            }
        }
    )
}

/**
 * Full-size panel with a spinner and a message centred in it.
 */
@Composable
private fun IptvLoadingPanel(message: String) {
    IptvPanel(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BelvaLinColors.brandBlue, strokeWidth = 2.dp)
            BelvaLinText(message, color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp)
        }
    }
}

/**
 * Shared IPTV panel background. Content is placed according to contentAlignment, which defaults to
 * the top start.
 */
@Composable
private fun IptvPanel(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit
) {
    // Clip, background and border use the same 2dp rounded shape, so the gradient never draws past
    // the outlined corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(2.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        BelvaLinThemedColor(0x4935536AL),
                        BelvaLinThemedColor(0x392A4659L),
                        BelvaLinThemedColor(0x2E243D4FL)
                    )
                )
            )
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp)),
        contentAlignment = contentAlignment
    ) { content() }
}
