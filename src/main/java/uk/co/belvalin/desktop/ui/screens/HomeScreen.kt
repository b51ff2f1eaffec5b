/*
 * Renders the home screen from a BelvaLinDesktopState: a brand heading, an IPTV status strip with
 * an update button, shortcut buttons in the top-right and bottom-right corners, and one
 * destination section for each media source that has destinations to show. HomeScreen works out
 * the destination lists, then passes each non-empty list to HomeDestinationSection, which lays out
 * HomeCanvasAction cards through HomeDestinationActions. Clicks leave the screen through the
 * onNavigate callback; the exception is the update button, which launches state.refreshIptv() on a
 * scope tied to the composition. Each button and card keeps its own hover and focus state, and all
 * icons and artwork are drawn on a Canvas in proportion to its size.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcutGroup
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor
import uk.co.belvalin.desktop.ui.theme.accentBright
import uk.co.belvalin.desktop.ui.theme.focusBorder
import uk.co.belvalin.desktop.ui.theme.glassFocusedEnd
import uk.co.belvalin.desktop.ui.theme.glassFocusedStart
import uk.co.belvalin.desktop.ui.theme.glassSurfaceEnd
import uk.co.belvalin.desktop.ui.theme.primaryText
import uk.co.belvalin.desktop.ui.theme.secondaryTextBright

/**
 * Hours and minutes on a 24-hour clock, with no date. It is private and only formatHomeUpdatedTime
 * reads it, so the pattern affects nothing but the 'Updated' label.
 */
private val HOME_UPDATE_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

/**
 * Everything shown is derived from state while composing; the only thing this composable remembers
 * itself is the coroutine scope. Corner rows and the content area are stacked in one Box, and
 * their padding keeps them from overlapping.
 */
@Composable
fun HomeScreen(state: BelvaLinDesktopState, onNavigate: (BelvaLinSection) -> Unit) {
    // A source counts as connected when its session object is non-null. These two flags choose the
    // status strip, the fallback destination and the empty-state message.
    val iptvConnected = state.iptvSession != null
    val mediaServerConnected = state.mediaServerSession != null
    // The scope is bound to this composition, so any refresh coroutine launched from it is
    // cancelled when the home screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // With nothing picked for either source, fall back to a default destination for the connected source.
    val requestedIptvDestinations = state.visibleHomeDestinations(BelvaLinHomeSource.IPTV)
    val requestedMediaServerDestinations = state.visibleHomeDestinations(BelvaLinHomeSource.MEDIA_SERVER)
    // IPTV falls back first. With both lists empty and IPTV connected, the IPTV section gets
    // LIVE_TV alone. The media-server check below reads this already-resolved list, so when both
    // sources are connected and nothing is picked, only the IPTV fallback appears.
    val iptvDestinations = if (
        requestedIptvDestinations.isEmpty() &&
        requestedMediaServerDestinations.isEmpty() &&
        iptvConnected
    ) listOf(BelvaLinHomeDestination.LIVE_TV) else requestedIptvDestinations
    // The media-server fallback applies only when IPTV ends up with nothing. For example, IPTV
    // disconnected, nothing picked and a media server connected gives [MEDIA_SERVER_LIBRARIES].
    // Picked destinations are kept as they are, even when their source has no session.
    val mediaServerDestinations = if (
        iptvDestinations.isEmpty() &&
        requestedMediaServerDestinations.isEmpty() &&
        mediaServerConnected
    ) listOf(BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES) else requestedMediaServerDestinations
    // Counts the sources that have at least one destination, so the result is 0, 1 or 2.
    val visibleSources = listOf(
        iptvDestinations.isNotEmpty(),
        mediaServerDestinations.isNotEmpty(),
    ).count { it }
    // True for zero or one visible sources. It switches the cards to their large size, enlarges
    // the section headings and removes the gap between sections.
    val singleSource = visibleSources <= 1

    Box(modifier = Modifier.fillMaxSize()) {
        HomeBrand(Modifier.align(Alignment.TopCenter).padding(top = 8.dp))

        // The status strip and update button appear only while an IPTV session exists.
        if (iptvConnected) {
            Row(
                modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Null when no content status exists, and then no time is shown. loadedAtMillis is
                // read as epoch milliseconds.
                val updated = state.iptvContentStatus?.let { formatHomeUpdatedTime(it.loadedAtMillis) }
                // Loading is checked before the timestamp, so a refresh in progress shows
                // 'Updating…' even when an earlier load time is known.
                Text(when {
                    state.iptvLoading -> "IPTV • Updating…"
                    updated != null -> "IPTV • Updated $updated"
                    else -> "IPTV • Connected"
                }, color = if (state.iptvLoading) BelvaLinColors.brandBlue else BelvaLinColors.textDim, fontSize = 7.sp, fontWeight = FontWeight.Normal)
                // The label also selects the icon. HomeUtilityIcon spins the arrow only for titles
                // starting with 'Updating', so changing either string changes the icon too.
                HomeUtilityButton(if (state.iptvLoading) "Updating…" else "Update") {
                    // The click is ignored while iptvLoading is set. Otherwise the refresh runs as
                    // a coroutine and the click handler returns at once.
                    if (!state.iptvLoading) coroutineScope.launch { state.refreshIptv() }
                }
            }
        }

        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shortcuts appear in the order visibleHomeShortcuts returns them. Each label is the
            // shortcut's displayName, which also picks its icon in drawUtilityIcon.
            state.visibleHomeShortcuts(BelvaLinHomeShortcutGroup.TOP_RIGHT).forEach { shortcut ->
            when (shortcut) {
                BelvaLinHomeShortcut.FAVOURITES -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.FAVOURITES) }
                BelvaLinHomeShortcut.SEARCH -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.SEARCH) }
                BelvaLinHomeShortcut.MULTIVIEW -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.MULTIVIEW) }
                // SPORTS opens the FOOTBALL section. Its icon is the ball only when displayName is
                // exactly 'Sports' or 'Football'.
                BelvaLinHomeShortcut.SPORTS -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.FOOTBALL) }
                // ACCOUNTS draws nothing here; it is placed in the bottom-right row instead.
                BelvaLinHomeShortcut.ACCOUNTS -> Unit
            }
        }
        }

        Row(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only ACCOUNTS is drawn from this group, and any other shortcut returned for
            // BOTTOM_RIGHT is ignored. The Settings button that follows is always added last and
            // cannot be hidden.
            state.visibleHomeShortcuts(BelvaLinHomeShortcutGroup.BOTTOM_RIGHT).forEach { shortcut ->
                if (shortcut == BelvaLinHomeShortcut.ACCOUNTS) HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.ACCOUNTS) }
            }
            HomeUtilityButton("Settings") { onNavigate(BelvaLinSection.SETTINGS) }
        }

        // With no session at all, this message replaces the sections even if destinations were
        // picked. It uses the same 48dp top and 38dp bottom padding as the sections, which keeps
        // it clear of the corner rows.
        if (!iptvConnected && !mediaServerConnected) {
            Box(modifier = Modifier.fillMaxSize().padding(top = 48.dp, bottom = 38.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("NO MEDIA SOURCES CONNECTED", color = BelvaLinThemedColor(0xFFD9E5EE), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Connect IPTV or Media Server from Accounts", color = BelvaLinThemedColor(0xFF8DA3B5), fontSize = 8.sp)
                }
            }
        } else {
            // Each visible section takes weight 1f. One section fills the whole height, and two
            // sections split it evenly around the 1dp divider.
            Column(
                modifier = Modifier.fillMaxSize().padding(start = 18.dp, top = 48.dp, end = 18.dp, bottom = 38.dp),
                verticalArrangement = Arrangement.spacedBy(if (singleSource) 0.dp else 7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Sections are shown only when their destination list is non-empty; connection
                // state alone does not add one.
                if (iptvDestinations.isNotEmpty()) {
                    HomeDestinationSection(
                        title = "IPTV",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        singleSource = singleSource,
                    ) { IptvActions(iptvDestinations, state, large = singleSource, onNavigate = onNavigate) }
                }
                // The divider is drawn only when both sections are present. Its gradient fades to
                // transparent at both ends.
                if (iptvDestinations.isNotEmpty() && mediaServerDestinations.isNotEmpty()) Box(Modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, BelvaLinThemedColor(0x3E7798B0L), BelvaLinThemedColor(0x557FACC9L), BelvaLinThemedColor(0x3E7798B0L), Color.Transparent))))
                if (mediaServerDestinations.isNotEmpty()) {
                    HomeDestinationSection(
                        title = "MEDIA SERVER",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        singleSource = singleSource,
                    ) { MediaServerActions(mediaServerDestinations, state, large = singleSource, onNavigate = onNavigate) }
                }
            }
        }
    }
}

/**
 * Converts epoch milliseconds to wall-clock time in the JVM's default zone. For example, 0 with a
 * UTC default zone gives "00:00", and 3,600,000 gives "01:00".
 */
private fun formatHomeUpdatedTime(epochMillis: Long): String =
    java.time.Instant.ofEpochMilli(epochMillis).atZone(java.time.ZoneId.systemDefault()).format(HOME_UPDATE_TIME_FORMATTER)

// ─── Data ─────────────────────────────────────────────────────────────────────

private enum class HomeGraphic { LIVE_TV, MOVIES, SERIES, LIBRARIES, COLLECTIONS, SERVER }

/**
 * Lays out one card per destination, in list order, with a divider before every card except the
 * first, so n destinations give n cards and n−1 dividers. Every card has weight 1f and shares the
 * row width equally, whatever its title length.
 */
@Composable
private fun RowScope.HomeDestinationActions(
    destinations: List<BelvaLinHomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit
) {
    destinations.forEachIndexed { index, destination ->
        if (index > 0) HomeCanvasDivider()
        // The hub card takes the connected provider's display name. It falls back to 'Media
        // Server' when there is no session or no provider.
        val title = if (destination == BelvaLinHomeDestination.MEDIA_SERVER_HUB) {
            state.mediaServerSession?.provider?.displayName ?: "Media Server"
        } else {
            destination.displayName
        }
        HomeCanvasAction(
            title = title,
            graphic = when (destination) {
                BelvaLinHomeDestination.MEDIA_SERVER_HUB -> HomeGraphic.SERVER
                BelvaLinHomeDestination.LIVE_TV -> HomeGraphic.LIVE_TV
                BelvaLinHomeDestination.MOVIES -> HomeGraphic.MOVIES
                BelvaLinHomeDestination.SERIES -> HomeGraphic.SERIES
                BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES -> HomeGraphic.LIBRARIES
                BelvaLinHomeDestination.MEDIA_SERVER_COLLECTIONS -> HomeGraphic.COLLECTIONS
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            large = large,
            onClick = remember(onNavigate, destination, state) {
                {
                    onNavigate(
                        when (destination) {
                            BelvaLinHomeDestination.MEDIA_SERVER_HUB -> BelvaLinSection.MEDIA_SERVERS
                            // Live TV opens the guide when the stored view is TV_GUIDE. Any other
                            // view opens the channel list.
                            BelvaLinHomeDestination.LIVE_TV -> if (state.liveTvView == BelvaLinLiveTvView.TV_GUIDE) BelvaLinSection.TV_GUIDE else BelvaLinSection.LIVE_TV
                            BelvaLinHomeDestination.MOVIES -> BelvaLinSection.MOVIES
                            BelvaLinHomeDestination.SERIES -> BelvaLinSection.SERIES
                            BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES -> BelvaLinSection.LIBRARIES
                            BelvaLinHomeDestination.MEDIA_SERVER_COLLECTIONS -> BelvaLinSection.COLLECTIONS
                        }
                    )
                }
            }
        )
    }
}

/**
 * The 30dp height matches the utility buttons. With the same 8dp top padding, the brand lines up
 * with the corner rows.
 */
@Composable
private fun HomeBrand(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.height(30.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "BELVALIN",
            color = BelvaLinThemedColor(0xFFF4F8FB),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.1.sp
        )
    }
}

// A focusable, hoverable utility button with a utility icon and a label; while hovered or
// focused it is drawn with a gradient background and a border.
@Composable
private fun HomeUtilityButton(title: String, onClick: () -> Unit) {
    // Hover comes from the interaction source and focus from onFocusChanged. Either one makes the
    // button active.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Remembered state, so focus survives recomposition. It is updated only by the onFocusChanged
    // callback below.
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    val shape = RoundedCornerShape(2.dp)
    // Modifier order matters here. onFocusChanged sits before focusable so it observes that focus
    // target. clip comes before background and border so both follow the rounded shape. Padding
    // comes last, so it insets only the icon and label, not the highlight.
    Row(
        modifier = Modifier
            .height(30.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource = interactionSource)
            .clip(shape)
            .background(
                if (active) {
                    // The active fill is three theme colours with falling alpha. The inactive fill
                    // is transparent and the border drops to 0dp, so only the colours change
                    // between states.
                    Brush.linearGradient(listOf(glassFocusedStart.copy(alpha = 0.62f), glassFocusedEnd.copy(alpha = 0.48f), glassSurfaceEnd.copy(alpha = 0.28f)))
                } else {
                    SolidColor(Color.Transparent)
                }
            )
            .border(if (active) 1.dp else 0.dp, if (active) focusBorder.copy(alpha = 0.72f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is chosen from the title text, so it always follows the exact label passed in.
        HomeUtilityIcon(title = title, active = active)
        Spacer(Modifier.width(5.dp))
        // A single line keeps the button at its fixed 30dp height regardless of label length.
        Text(title, color = if (active) primaryText else secondaryTextBright, fontSize = 8.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
    }
}

// Utility icon composable: picks a drawing for each title and animates the
// icon while an update runs.
@Composable
private fun HomeUtilityIcon(title: String, active: Boolean) {
    // Inactive icons use the accent at 0.72 alpha, so hover or focus brightens the icon.
    val iconColor = if (active) accentBright else accentBright.copy(alpha = 0.72f)
    // copy replaces alpha rather than scaling it, so secondary strokes have 0.62 alpha whether or
    // not the button is active.
    val secondary = iconColor.copy(alpha = 0.62f)
    // Both update labels from HomeScreen land here. 'Update' shows a still arrow, and any title
    // starting with 'Updating' spins it.
    if (title == "Update" || title.startsWith("Updating")) {
        val isUpdating = title.startsWith("Updating")
        // The infinite transition is created for both labels. The rotation is applied only while
        // updating, so the still arrow is drawn at 0 degrees.
        val transition = rememberInfiniteTransition(label = "homeUpdateRotation")
        // Linear easing over 850 ms per full turn. Each cycle restarts at 0, which is visually the
        // same as 360, so the spin runs at a steady speed without a jump.
        val rotation by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(animation = tween(850, easing = LinearEasing)),
            label = "homeUpdateRotationValue",
        )
        Canvas(modifier = Modifier.size(14.dp).rotate(if (isUpdating) rotation else 0f)) {
            drawUpdateIcon(iconColor, this)
        }
        // Returning early ensures exactly one Canvas is composed for the update icon.
        return
    }
    // Accounts has its own drawing function rather than a branch in drawUtilityIcon.
    if (title == "Accounts") {
        Canvas(modifier = Modifier.size(14.dp)) {
            drawAccountsIcon(iconColor, this)
        }
        return
    }
    // Every other title goes to drawUtilityIcon, which matches exact strings and draws a dot for
    // anything unknown.
    Canvas(modifier = Modifier.size(14.dp)) {
        drawUtilityIcon(title, iconColor, secondary, this)
    }
}

// Section heading centred above a row that fills the remaining height.
@Composable
private fun HomeDestinationSection(
    title: String,
    modifier: Modifier = Modifier,
    singleSource: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier must give this column a bounded height; both callers pass weight(1f).
    // Inside, the heading box has a fixed height and the row takes whatever height remains.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Single-source mode uses a taller box (38dp) and larger text (13sp); two sections use
        // 29dp and 11sp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (singleSource) 38.dp else 29.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                color = BelvaLinThemedColor(0xFFF3F8FC),
                fontSize = if (singleSource) 13.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.35.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Content runs in RowScope, so the cards inside can use weight to share the width.
            content()
        }
    }
}

// Thin vertical divider that fades out at both ends.
@Composable
private fun HomeCanvasDivider() {
    // fillMaxHeight(0.6f) makes the divider 60% of the row height. The row's CenterVertically
    // alignment centres it between the cards.
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight(0.6f)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        BelvaLinThemedColor(0x285E7F97),
                        BelvaLinThemedColor(0x3D7598B0),
                        BelvaLinThemedColor(0x285E7F97),
                        Color.Transparent,
                    )
                )
            )
    )
}

/**
 * A destination card: artwork, a title and a short underline, centred in a box that highlights
 * while hovered or focused. The large flag sets padding, artwork size, spacing and font size.
 */
@Composable
private fun HomeCanvasAction(
    title: String,
    graphic: HomeGraphic,
    modifier: Modifier = Modifier,
    large: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    val shape = RoundedCornerShape(2.dp)

    Box(
        modifier = modifier
            .padding(horizontal = if (large) 7.dp else 4.dp, vertical = if (large) 6.dp else 3.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(shape)
            .background(
                if (active) Brush.linearGradient(listOf(BelvaLinColors.focusA, BelvaLinColors.focusB, BelvaLinColors.focusC))
                else SolidColor(Color.Transparent),
            )
            .border(
                width = if (active) 1.dp else 0.dp,
                color = if (active) BelvaLinColors.panelBorderStrong else Color.Transparent,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // A faint line along the top edge appears only while the card is active, spanning 72% of
        // its width.
        if (active) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(0.72f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, BelvaLinThemedColor(0xAED9F1FF), Color.Transparent),
                        ),
                    ),
            )
        }
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The artwork's focused state follows hover only. Keyboard focus highlights the card
            // box and title but leaves the artwork in its resting colours.
            HomeCardArtwork(
                graphic = graphic,
                focused = hovered,
                modifier = Modifier.size(if (large) 108.dp else 84.dp),
            )
            Spacer(Modifier.height(if (large) 20.dp else 15.dp))
            // Long titles, such as a provider name on the hub card, are cut with an ellipsis to
            // fit the equal-width card.
            Text(
                title,
                color = if (active) Color.White else BelvaLinThemedColor(0xFFDDE7EE),
                fontSize = if (large) 20.sp else 17.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(7.dp))
            // The underline widens from 28dp to 68dp and brightens when the card becomes active.
            Box(
                modifier = Modifier
                    .width(if (active) 68.dp else 28.dp)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                if (active) BelvaLinThemedColor(0xFFD8F0FF) else BelvaLinThemedColor(0x5A78B9E6),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
        }
    }
}

/**
 * Picks the two drawing colours from the focused flag: ink for the main strokes and accent for the
 * secondary ones. drawHomeCardArtwork receives them as c and c2.
 */
@Composable private fun HomeCardArtwork(
    graphic: HomeGraphic,
    focused: Boolean,
    modifier: Modifier = Modifier,
) {
    val ink = if (focused) BelvaLinThemedColor(0xFFD8F0FFL) else BelvaLinThemedColor(0xA486C8F6L)
    val accent = if (focused) BelvaLinThemedColor(0xFF9DD7FFL) else BelvaLinThemedColor(0x765F91B5L)
    Canvas(modifier) { drawHomeCardArtwork(focused, graphic, ink, accent) }
}

private fun homeUtilityButtonHovered(state: State<Boolean>) = state.value

private fun homeUtilityButtonFocused(state: MutableState<Boolean>) = state.value

/**
 * Writes the focus flag into the given state. Any composable reading that state recomposes on the
 * change.
 */
private fun setHomeUtilityButtonFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Scales a coordinate on the 24-unit icon grid to the canvas size.
private fun homeUtilityIconX(drawScope: DrawScope, value: Float) = drawScope.size.width * (value / 24f)

/**
 * Vertical counterpart of homeUtilityIconX. For example, on a 28px-tall canvas, grid y 6 maps to
 * 28 × 6 / 24 = 7px.
 */
private fun homeUtilityIconY(drawScope: DrawScope, value: Float) = drawScope.size.height * (value / 24f)

private fun homeUtilityIconRotation(state: State<Float>) = state.value

private fun homeCanvasActionHovered(state: State<Boolean>) = state.value

private fun homeCanvasActionFocused(state: MutableState<Boolean>) = state.value

private fun setHomeCanvasActionFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * IPTV and media-server rows share the same layout. They differ only in the destination list
 * passed in.
 */
@Composable private fun RowScope.IptvActions(
    destinations: List<BelvaLinHomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit,
) {
    HomeDestinationActions(destinations = destinations, state = state, large = large, onNavigate = onNavigate)
}

@Composable private fun RowScope.MediaServerActions(
    destinations: List<BelvaLinHomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit,
) {
    // Same delegation as IptvActions; any change to card layout belongs in HomeDestinationActions.
    HomeDestinationActions(destinations = destinations, state = state, large = large, onNavigate = onNavigate)
}

/**
 * Copies FocusState.isFocused into the button's focus state.
 */
private fun homeUtilityButtonFocusChanged(state: MutableState<Boolean>, focusState: FocusState) {
    setHomeUtilityButtonFocused(state = state, value = focusState.isFocused)
}

// Draws the refresh arrow of the utility icon.
private fun drawUpdateIcon(iconColor: Color, drawScope: DrawScope) {
    // Traced in the 24-unit grid: an outer arc runs from the top right around the left side, a
    // short step goes inward, and an inner arc returns towards the right. The outline then closes
    // through an arrowhead at the top right. The shape is filled, since drawPath is called without
    // a stroke style.
    val arrow = Path().apply {
        moveTo(homeUtilityIconX(drawScope = drawScope, value = 17.65f), homeUtilityIconY(drawScope = drawScope, value = 6.35f))
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 16.2f),
            homeUtilityIconY(drawScope = drawScope, value = 4.9f),
            homeUtilityIconX(drawScope = drawScope, value = 14.21f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
            homeUtilityIconX(drawScope = drawScope, value = 12.0f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
        )
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 7.91f),
            homeUtilityIconY(drawScope = drawScope, value = 4.0f),
            homeUtilityIconX(drawScope = drawScope, value = 4.81f),
            homeUtilityIconY(drawScope = drawScope, value = 7.72f),
            homeUtilityIconX(drawScope = drawScope, value = 5.61f),
            homeUtilityIconY(drawScope = drawScope, value = 11.69f),
        )
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 7.67f), homeUtilityIconY(drawScope = drawScope, value = 11.69f))
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 7.13f),
            homeUtilityIconY(drawScope = drawScope, value = 8.83f),
            homeUtilityIconX(drawScope = drawScope, value = 9.28f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
            homeUtilityIconX(drawScope = drawScope, value = 12.0f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
        )
        cubicTo(
            homeUtilityIconX(drawScope = drawScope, value = 13.66f),
            homeUtilityIconY(drawScope = drawScope, value = 6.0f),
            homeUtilityIconX(drawScope = drawScope, value = 15.14f),
            homeUtilityIconY(drawScope = drawScope, value = 6.69f),
            homeUtilityIconX(drawScope = drawScope, value = 16.22f),
            homeUtilityIconY(drawScope = drawScope, value = 7.78f),
        )
        // The arrowhead triangle runs from (13,11) to (21,11) to (21,3), then back to the start
        // point.
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 13.0f), homeUtilityIconY(drawScope = drawScope, value = 11.0f))
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 21.0f), homeUtilityIconY(drawScope = drawScope, value = 11.0f))
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 21.0f), homeUtilityIconY(drawScope = drawScope, value = 3.0f))
        lineTo(homeUtilityIconX(drawScope = drawScope, value = 17.65f), homeUtilityIconY(drawScope = drawScope, value = 6.35f))
        close()
    }

    drawScope.drawPath(path = arrow, color = iconColor)
}

// Draws the artwork for a home card, choosing the drawing by the card's graphic; a focused card gets a thicker stroke.
private fun DrawScope.drawHomeCardArtwork(
    focused: Boolean,
    graphic: HomeGraphic,
    c: Color,
    c2: Color,
) {
    // All positions are fractions of the canvas size, so the same artwork fits both the 84dp and
    // 108dp boxes.
    val w = size.width
    val h = size.height
    // Stroke widths are raw pixels, not dp, so line thickness does not change with canvas size or
    // screen density.
    val stroke = if (focused) 3.2f else 2.6f

    when (graphic) {
        // A screen outline with a thinner inner frame, then a short neck and a base line below the
        // screen.
        HomeGraphic.LIVE_TV -> {
            drawRoundRect(
                color = c,
                topLeft = Offset(w * 0.18f, h * 0.23f),
                size = Size(w * 0.64f, h * 0.43f),
                cornerRadius = CornerRadius(w * 0.045f),
                style = Stroke(width = stroke),
            )
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.23f, h * 0.28f),
                size = Size(w * 0.54f, h * 0.33f),
                cornerRadius = CornerRadius(w * 0.03f),
                style = Stroke(width = stroke * 0.55f),
            )
            drawLine(c, Offset(w * 0.50f, h * 0.67f), Offset(w * 0.50f, h * 0.77f), stroke)
            drawLine(c, Offset(w * 0.38f, h * 0.78f), Offset(w * 0.62f, h * 0.78f), stroke)
        }
        HomeGraphic.MOVIES -> {
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.18f, h * 0.20f),
                size = Size(w * 0.64f, h * 0.56f),
                cornerRadius = CornerRadius(w * 0.05f),
                style = Stroke(width = stroke),
            )
            // Four filled perforation squares along the top and four along the bottom. Their x
            // positions are 0.25, 0.40, 0.55 and 0.70 of the width, so the last ends at 0.755w,
            // inside the frame that ends at 0.82w.
            repeat(4) { i ->
                val x = w * (0.25f + i * 0.15f)
                drawRoundRect(c2, Offset(x, h * 0.24f), Size(w * 0.055f, h * 0.055f), CornerRadius(2f))
                drawRoundRect(c2, Offset(x, h * 0.66f), Size(w * 0.055f, h * 0.055f), CornerRadius(2f))
            }
            // A filled play triangle pointing right, with its tip at the vertical midpoint
            // (0.485h) between the top and bottom corners.
            val play = Path().apply {
                moveTo(w * 0.45f, h * 0.36f)
                lineTo(w * 0.45f, h * 0.61f)
                lineTo(w * 0.63f, h * 0.485f)
                close()
            }
            drawPath(play, c)
        }
        HomeGraphic.SERIES -> {
            // Three stacked frames, each shifted right by 0.075w and up by 0.15 of that offset. On
            // a 100×100 canvas, frame 2 starts at (37, 22.75). Only the first-drawn frame uses c.
            repeat(3) { i ->
                val offset = i * w * 0.075f
                val color = if (i == 0) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.22f + offset, h * 0.25f - offset * 0.15f),
                    size = Size(w * 0.47f, h * 0.49f),
                    cornerRadius = CornerRadius(w * 0.035f),
                    style = Stroke(width = stroke),
                )
            }
            drawLine(c2, Offset(w * 0.34f, h * 0.48f), Offset(w * 0.59f, h * 0.48f), stroke * 0.6f)
            drawLine(c2, Offset(w * 0.34f, h * 0.57f), Offset(w * 0.55f, h * 0.57f), stroke * 0.6f)
        }
        HomeGraphic.LIBRARIES -> {
            // A 2×2 grid of squares with side s = 0.23w and gap 0.07w, spanning 0.20w to 0.73w
            // across. Rows also step by width units, so the grid stays square. row == col gives c
            // to the top-left and bottom-right squares.
            val s = w * 0.23f
            val gap = w * 0.07f
            val startX = w * 0.20f
            val startY = h * 0.22f
            for (row in 0..1) for (col in 0..1) {
                val color = if (row == col) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(startX + col * (s + gap), startY + row * (s + gap)),
                    size = Size(s, s),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
            }
        }
        HomeGraphic.COLLECTIONS -> {
            // Three upright panels start at 0.18w, 0.39w and 0.60w, with the middle one in c. A
            // thinner outer frame drawn afterwards encloses all three.
            for (i in 0..2) {
                val tone = if (i == 1) c else c2
                drawRoundRect(
                    color = tone,
                    topLeft = Offset(w * (0.18f + i * 0.21f), h * 0.26f),
                    size = Size(w * 0.19f, h * 0.46f),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
            }
            drawRoundRect(
                color = c2,
                topLeft = Offset(w * 0.14f, h * 0.18f),
                size = Size(w * 0.72f, h * 0.62f),
                cornerRadius = CornerRadius(w * 0.04f),
                style = Stroke(width = stroke * 0.55f),
            )
        }
        HomeGraphic.SERVER -> {
            // Three bars at 0.22h, 0.42h and 0.62h, with the middle one in c. Each has a small
            // filled dot at 0.68w, centred on its bar because 0.065h is half the 0.13h bar height.
            repeat(3) { i ->
                val y = h * (0.22f + i * 0.20f)
                val color = if (i == 1) c else c2
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.24f, y),
                    size = Size(w * 0.52f, h * 0.13f),
                    cornerRadius = CornerRadius(w * 0.025f),
                    style = Stroke(width = stroke),
                )
                drawCircle(c, w * 0.018f, Offset(w * 0.68f, y + h * 0.065f))
            }
        }
    }
}

// Draws the Accounts icon.
private fun drawAccountsIcon(iconColor: Color, drawScope: DrawScope) = with(drawScope) {
    // The stroke is 1.25dp converted to pixels, so icon lines follow screen density, unlike the
    // card artwork.
    val stroke = 1.25.dp.toPx()
    // Two outlined figures: a full-strength one in front and a faded one behind it.
    drawCircle(iconColor, radius = size.minDimension * 0.15f, center = Offset(size.width * 0.40f, size.height * 0.34f), style = Stroke(width = stroke))
    // Arc angles start at 3 o'clock and run clockwise. A sweep from 200 to 340 degrees passes
    // through 270 (the top), drawing curved shoulders below the head.
    drawArc(
        color = iconColor,
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(size.width * 0.17f, size.height * 0.42f),
        size = Size(size.width * 0.46f, size.height * 0.42f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The second figure is smaller, drawn further right and at 0.66 alpha, with a slightly thinner
    // stroke.
    drawCircle(iconColor.copy(alpha = 0.66f), radius = size.minDimension * 0.11f, center = Offset(size.width * 0.68f, size.height * 0.38f), style = Stroke(width = stroke * 0.85f))
    drawArc(
        color = iconColor.copy(alpha = 0.66f),
        startAngle = 205f,
        sweepAngle = 130f,
        useCenter = false,
        topLeft = Offset(size.width * 0.52f, size.height * 0.49f),
        size = Size(size.width * 0.32f, size.height * 0.29f),
        style = Stroke(width = stroke * 0.85f, cap = StrokeCap.Round),
    )
}

/**
 * Draws a line icon chosen by matching the exact title string; any title not listed falls through
 * to a small filled dot. Secondary accents take the secondary colour.
 */
private fun drawUtilityIcon(title: String, tint: Color, secondary: Color, drawScope: DrawScope) = with(drawScope) {
    // cx and cy are the canvas centre. u is the shorter side, so circular shapes stay round on a
    // non-square canvas.
    val cx = size.width / 2f
    val cy = size.height / 2f
    val u = size.minDimension
    val stroke = 1.25.dp.toPx()
    when (title) {
        "Search" -> {
            // A lens circle offset up and left, with a round-capped handle running diagonally to
            // the lower right.
            drawCircle(tint, radius = u * 0.27f, center = Offset(size.width * 0.43f, size.height * 0.42f), style = Stroke(width = stroke))
            drawLine(
                tint,
                Offset(size.width * 0.62f, size.height * 0.62f),
                Offset(size.width * 0.84f, size.height * 0.84f),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
        "Sports", "Football" -> {
            val center = Offset(cx, cy)
            val radius = u * 0.36f
            drawCircle(tint, radius = radius, center = center, style = Stroke(width = stroke))
            // Outlined ball: a pentagon panel in the middle with spokes out towards the rim.
            val panel = Path()
            // Five points at 72-degree steps, starting at −90 degrees (straight up), at 36% of the
            // ball radius, form the central pentagon.
            for (i in 0 until 5) {
                val a = Math.toRadians(-90.0 + i * 72.0)
                val point = Offset(
                    center.x + cos(a).toFloat() * radius * 0.36f,
                    center.y + sin(a).toFloat() * radius * 0.36f
                )
                if (i == 0) panel.moveTo(point.x, point.y) else panel.lineTo(point.x, point.y)
            }
            panel.close()
            drawPath(panel, tint, style = Stroke(width = stroke * 0.85f, cap = StrokeCap.Round))
            // Spokes run from each pentagon corner outward to 83% of the radius, stopping short of
            // the rim, in the secondary colour.
            for (i in 0 until 5) {
                val a = Math.toRadians(-90.0 + i * 72.0)
                val inner = Offset(
                    center.x + cos(a).toFloat() * radius * 0.36f,
                    center.y + sin(a).toFloat() * radius * 0.36f
                )
                val outer = Offset(
                    center.x + cos(a).toFloat() * radius * 0.83f,
                    center.y + sin(a).toFloat() * radius * 0.83f
                )
                drawLine(secondary, inner, outer, strokeWidth = stroke * 0.72f, cap = StrokeCap.Round)
            }
        }
        "Settings" -> {
            val center = Offset(cx, cy)
            drawCircle(tint, radius = u * 0.23f, center = center, style = Stroke(width = stroke))
            drawCircle(secondary, radius = u * 0.08f, center = center, style = Stroke(width = stroke))
            // Eight teeth at 45-degree steps, each running from 0.30u to 0.40u from the centre,
            // just outside the 0.23u ring.
            repeat(8) { index ->
                val a = Math.toRadians(index * 45.0)
                drawLine(
                    tint,
                    Offset(center.x + cos(a).toFloat() * u * 0.30f, center.y + sin(a).toFloat() * u * 0.30f),
                    Offset(center.x + cos(a).toFloat() * u * 0.40f, center.y + sin(a).toFloat() * u * 0.40f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
            }
        }
        "Favourites" -> {
            val center = Offset(cx, cy)
            val r = u * 0.39f
            val path = Path()
            // Ten points alternate between the outer radius r and the inner radius 0.43r every 36
            // degrees, starting straight up. The even indices are the five tips, and the odd ones
            // are the notches between them.
            for (i in 0 until 10) {
                val radius = if (i % 2 == 0) r else r * 0.43f
                val a = Math.toRadians(-90.0 + i * 36.0)
                val point = Offset(center.x + cos(a).toFloat() * radius, center.y + sin(a).toFloat() * radius)
                if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            path.close()
            drawPath(path, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        "MultiView" -> {
            // The tile stroke is slightly thinner than the shared 1.25dp stroke, so the two
            // outlines stay distinct at 14dp.
            val tileStroke = 1.05.dp.toPx()
            val tileRadius = CornerRadius(size.width * 0.041666668f, size.width * 0.041666668f)
            // The left tile starts at 0.146w and the right at 0.531w, each 0.323w wide. That
            // leaves a gap of 0.0625w between them, centred on the canvas.
            drawRoundRect(
                tint,
                Offset(size.width * 0.14583333f, size.height * 0.22916667f),
                Size(size.width * 0.32291666f, size.height * 0.5416667f),
                cornerRadius = tileRadius,
                style = Stroke(width = tileStroke)
            )
            drawRoundRect(
                tint,
                Offset(size.width * 0.53125f, size.height * 0.22916667f),
                Size(size.width * 0.32291666f, size.height * 0.5416667f),
                cornerRadius = tileRadius,
                style = Stroke(width = tileStroke)
            )
        }
        else -> {
            drawCircle(tint, radius = u * 0.15f, center = Offset(cx, cy))
        }
    }
}
