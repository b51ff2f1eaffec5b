package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateKind
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.BelvaLinText
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// The live TV screen keeps a clock in seconds that refreshes every thirty seconds and wraps its content in the shell.
@Composable
fun IptvLiveTvScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val categoryGuide = remember {
        mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap())
    }
    val nowSeconds = remember {
        mutableLongStateOf(System.currentTimeMillis() / 1_000)
    }

    // This endless loop ends only when leaving composition cancels the effect.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            // Whole seconds, so between ticks it can trail real time by up to thirty seconds.
            nowSeconds.longValue = System.currentTimeMillis() / 1_000
            kotlinx.coroutines.delay(30_000)
        }
    }
    // Keyed on Unit, so the prefetch loop starts once on entering composition and stops on
    // dispose.
    androidx.compose.runtime.DisposableEffect(Unit) {
        state.startIptvLiveTvPrefetchLoop(coroutineScope)
        onDispose { state.stopIptvLiveTvPrefetchLoop() }
    }

    IptvScreenShell("Live TV", onBackHome) {
        LiveTvContent(
            state = state,
            onNavigate = onNavigate,
            categoryGuide = categoryGuide,
            nowSeconds = nowSeconds,
            scope = coroutineScope,
        )
    }
}

// The TV guide: the categories beside one timeline row per channel, all scrolled together from the
// window's start, with the long guide loaded for the category and a row's click tuning the channel.
@Composable
fun IptvTvGuideScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val guideDelegate = remember { mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap()) }
    val guideLoading = remember { mutableStateOf(false) }
    val guideProgress = remember { mutableStateOf(0 to 0) }
    val selectedChannelId = remember { mutableStateOf(state.activeLiveStream?.id) }
    val nowSecondsDelegate = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    val windowStartDelegate = remember { mutableLongStateOf(nowSecondsDelegate.longValue - nowSecondsDelegate.longValue % 1_800) }
    val timelineScroll = rememberScrollState()
    // The clock ticks every thirty seconds; the window starts at the half hour before now.
    LaunchedEffect(Unit) {
        while (true) {
            nowSecondsDelegate.longValue = System.currentTimeMillis() / 1_000
            windowStartDelegate.longValue = nowSecondsDelegate.longValue - nowSecondsDelegate.longValue % 1_800
            kotlinx.coroutines.delay(30_000)
        }
    }
    IptvScreenShell("TV Guide", onBackHome) {
        val session = state.iptvSession
        if (session == null) {
            IptvConnectRequired(onNavigate)
        } else {
            val selectedId = state.selectedIptvCategoryId
            val onSelect: (XtreamCategory) -> Unit = remember(scope, state) { { category -> selectLiveCategory(scope, state, category) } }
            val selectedStream = state.liveStreams.firstOrNull { it.id == selectedChannelId.value }
            LaunchedEffect(selectedId, state.liveStreams) {
                loadIptvTvGuide(state, session, guideDelegate, selectedChannelId, guideLoading, guideProgress)
            }
            DisposableEffect(Unit) { disposeLivePreview(state) }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                IptvPanel(Modifier.width(225.dp).fillMaxHeight()) {
                    LazyColumn(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        items(state.liveCategoriesForDisplay, key = { it.id }) { category ->
                            val selected = category.id == selectedId
                            // Keyed on onSelect and category, so the click lambda keeps its identity across
                            // recompositions and is rebuilt only when either changes.
                            val onClick = remember(onSelect, category) { { onSelect(category) } }
                            ExperienceListButton(
                                category.name,
                                selected,
                                onClick,
                            )
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Row(Modifier.fillMaxWidth().height(230.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        IptvPanel(
                            modifier = Modifier.width(356.dp).fillMaxHeight().onGloballyPositioned { position ->
                                publishPlaybackBounds(state, state.playbackOpen, state.playbackOpen, false, position.boundsInRoot())
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            LiveTvPreviewContent(state, selectedStream)
                        }
                        IptvPanel(Modifier.weight(1f).fillMaxHeight()) {
                            val programmes = selectedStream?.let { guideDelegate.value[it.id] }.orEmpty()
                            val now = nowSecondsDelegate.longValue
                            val current = programmes.firstOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }
                            LiveTvDetailsPane(
                                selectedCategory = state.liveCategoriesForDisplay.firstOrNull { it.id == selectedId },
                                state = state,
                                selectedProgramme = current,
                                selectedNextProgramme = current?.let { c -> programmes.firstOrNull { it.startEpochSeconds >= c.endEpochSeconds } },
                                selectedChannel = selectedStream,
                                scope = scope,
                                nowSeconds = nowSecondsDelegate,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (guideLoading.value) "Loading guide  ${guideProgress.value.first}/${guideProgress.value.second}"
                            else "${state.liveStreams.size} channels",
                            color = BelvaLinColors.textMuted,
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        IptvPlaybackAction("‹  Now") { scope.launch { scrollTimelineToStart(timelineScroll) } }
                    }
                    Spacer(Modifier.height(8.dp))
                    if (!guideLoading.value && guideDelegate.value.values.all { it.isEmpty() }) {
                        BelvaLinContentStateMessage(
                            title = "No guide for this category",
                            message = "The provider lists no programmes for these channels.",
                            kind = BelvaLinContentStateKind.EMPTY,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    GuideTimeHeader(windowStartDelegate.longValue, timelineScroll)
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(state.liveStreams, key = { it.id }) { stream ->
                            // A channel with no guide entry gets an empty list, so its row is still drawn rather than
                            // skipped.
                            val channelItems = guideDelegate.value[stream.id].orEmpty()
                            // The selection handler is kept across recompositions for the same stream, selection and state.
                            val onSelect = remember(stream, selectedStream, state) {
                                {
                                    val isSelectedChannel = stream.id == selectedStream?.id
                                    val isPreviewingChannel =
                                        state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
                                            state.playbackSession?.mediaId == stream.id
                                    // The selection updates on every click. Both checks above were read before this change.
                                    selectedChannelId.value = stream.id
                                    // A second click on the channel already previewing opens the full player.
                                    if (isSelectedChannel && isPreviewingChannel) {
                                        state.showPlaybackPlayer()
                                    } else {
                                        state.playLive(stream)
                                    }
                                }
                            }
                            // Rows are matched by id, so a null selected stream marks no row. Reading the long states
                            // here makes the row recompose when the clock or the window start changes.
                            GuideChannelTimelineRow(
                                stream = stream,
                                items = channelItems,
                                isSelected = stream.id == selectedStream?.id,
                                nowSeconds = nowSecondsDelegate.longValue,
                                windowStartSeconds = windowStartDelegate.longValue,
                                timelineScroll = timelineScroll,
                                onSelect = onSelect,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Draws a focusable, hoverable and clickable label button.
@Composable
private fun IptvPlaybackAction(label: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // focusable() gets no interaction source, so focus is tracked in its own state, set by
    // onFocusChanged.
    val focused = remember { mutableStateOf(false) }
    // Hover or keyboard focus gives the same highlighted fill and the stronger border.
    val active = hovered || focused.value
    // onFocusChanged must sit before focusable so it reports that node's focus. Clip comes before
    // background so the fill takes the rounded corners, and hoverable feeds the source that
    // hovered reads.
    Box(
        modifier = Modifier
            .height(32.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x795D8FAFL) else BelvaLinThemedColor(0x3035536AL))
            .border(1.dp, if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = BelvaLinColors.textPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Shared shell layout for IPTV screens: a title row with a back button,
// then the screen content.
@Composable
internal fun IptvScreenShell(title: String, onBackHome: () -> Unit, content: @Composable () -> Unit) {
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
internal fun IptvConnectRequired(onNavigate: (BelvaLinSection) -> Unit) {
    IptvPanel(modifier = Modifier.fillMaxWidth().height(210.dp)) {
        IptvConnectRequiredContent(onNavigate = onNavigate)
    }
}

/**
 * Lists categories under a title and count header. The selected flag is an id match, and onSelect
 * is passed unchanged to each item.
 */
@Composable
private fun IptvCategorySidebar(
    title: String,
    count: String,
    categories: List<uk.co.belvalin.desktop.data.iptv.XtreamCategory>,
    selectedId: String?,
    onSelect: (uk.co.belvalin.desktop.data.iptv.XtreamCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    IptvPanel(modifier = modifier) {
        Column(Modifier.fillMaxSize().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                // The weighted spacer pushes the count to the right edge of the header.
                Spacer(Modifier.weight(1f))
                Text(count, color = BelvaLinColors.textMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Keys must be unique within categories because LazyColumn rejects duplicate keys.
                // Selection also compares ids, so if selectedId matches no category, no item is
                // marked selected.
                items(categories, key = { it.id }) { cat ->
                    ExperienceListButton(cat.name, cat.id == selectedId) { onSelect(cat) }
                }
            }
        }
    }
}

/**
 * One 59dp channel row: a side marker, the channel id, artwork, name, currently-airing
 * programme title, a LIVE tag and a chevron. Hovered, focused or selected rows get a
 * tinted background and a strong panel border.
 */
@Composable
private fun IptvChannelRow(
    channel: XtreamStream,
    selected: Boolean,
    programmeTitle: String?,
    onClick: () -> Unit,
) {
    // The same remembered source must feed both hoverable and collectIsHoveredAsState, or hover is
    // never reported.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Track keyboard focus separately from hover so a focused row is highlighted too.
    var focused by remember { mutableStateOf(false) }
    // Any one of hover, keyboard focus or selection is enough to highlight the row and its side
    // marker.
    val active = hovered || focused || selected

    // Modifier order matters here. onFocusChanged sits ahead of clickable and focusable so it sees
    // their focus. clip comes before background so the tint follows the rounded corners. padding
    // comes last so the highlight and border span the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(59.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource = interaction)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x5635536A) else BelvaLinThemedColor(0x10162B3B))
            .border(
                if (active) 1.dp else 0.dp,
                if (active) BelvaLinColors.panelBorderStrong else Color.Transparent,
                RoundedCornerShape(2.dp),
            )
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(3.dp).height(34.dp)
                .background(if (active) BelvaLinColors.brandBlue else BelvaLinThemedColor(0x304D8DAD)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = channel.id,
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp,
            maxLines = 1,
        )
        Spacer(Modifier.width(12.dp))
        // Fit keeps the whole logo visible inside the 38dp square rather than cropping it.
        RemoteArtwork(
            url = channel.iconUrl,
            contentDescription = channel.name,
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(2.dp)),
            contentScale = ContentScale.Fit,
            fallbackMark = "TV",
        )
        Spacer(Modifier.width(13.dp))
        // A fixed name width keeps the programme column aligned across rows. Longer names are cut
        // with an ellipsis.
        Text(
            text = channel.name,
            modifier = Modifier.width(280.dp),
            color = BelvaLinColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(18.dp))
        // The weight gives this column all leftover width, so LIVE and the chevron stay pinned
        // right. A null title renders as empty text but still holds that space.
        Text(
            text = programmeTitle ?: "",
            modifier = Modifier.weight(1f),
            color = BelvaLinColors.textMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("LIVE", color = BelvaLinColors.textMuted, fontSize = 10.sp)
        Spacer(Modifier.width(28.dp))
        Text("›", color = BelvaLinColors.textDim, fontSize = 18.sp)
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
internal fun IptvPanel(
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

// Live TV content panel: either a loading indicator or the selected channel preview.
@Composable
private fun LiveTvPreviewContent(state: BelvaLinDesktopState, selectedChannel: XtreamStream?) {
    // While IPTV data loads, the whole preview is replaced, even if a channel is already selected.
    if (state.iptvLoading) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = BelvaLinColors.brandBlue, strokeWidth = 2.dp)
            Spacer(Modifier.height(10.dp))
            // Progress text, when present, overrides the default label.
            Text(state.iptvProgress ?: "Loading Live TV…", color = BelvaLinColors.textMuted, fontSize = 11.sp)
        }
    } else {
        Box(Modifier.fillMaxSize()) {
            RemoteArtwork(
                selectedChannel?.iconUrl,
                selectedChannel?.name,
                Modifier.align(Alignment.Center).size(110.dp),
                ContentScale.Fit,
                "LIVE TV"
            )
            // Declared after the artwork so the Box draws this caption strip on top of it, pinned
            // to the bottom edge.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(BelvaLinThemedColor(0xA0162B3B))
                    .padding(13.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Null when nothing is selected, so this shows the empty-state title.
                Text(
                    selectedChannel?.name ?: "No channels",
                    color = BelvaLinColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                val playbackMessage = when {
                    // A null session also falls into this branch, so player status is only read
                    // while a Live TV session exists; a session of any other type shows the click
                    // hint instead.
                    state.playbackSession?.type != DesktopPlaybackType.LIVE_TV -> {
                        if (state.livePreviewEnabled) "Click a channel to preview • click the active channel again to open the player"
                        else "Live preview is off • click a channel to open the player"
                    }
                    state.playerEngine.state.status == PlayerStatus.LOADING -> "Starting preview…"
                    state.playerEngine.state.status == PlayerStatus.PAUSED -> "Preview paused"
                    // A null error message falls back to generic text.
                    state.playerEngine.state.status == PlayerStatus.ERROR -> state.playerEngine.state.error ?: "Playback error"
                    else -> "Live preview playing"
                }
                // The error tint checks only player status, not session type, so it can appear
                // over the click hint.
                Text(
                    text = playbackMessage,
                    color = if (state.playerEngine.state.status == PlayerStatus.ERROR) BelvaLinThemedColor(0xFFE4B6BB) else BelvaLinColors.textMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

// Details pane of the live TV screen: selected channel, category counts and the current EPG entry.
@Composable
private fun LiveTvDetailsPane(
    selectedCategory: XtreamCategory?,
    state: BelvaLinDesktopState,
    selectedProgramme: XtreamEpgProgramme?,
    selectedNextProgramme: XtreamEpgProgramme?,
    selectedChannel: XtreamStream?,
    scope: CoroutineScope,
    nowSeconds: MutableLongState,
) {
    Column(modifier = Modifier.padding(17.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = selectedChannel?.name ?: "Live TV",
                color = BelvaLinColors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weighted spacer pushes the favourite action and the status label to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // The favourite toggle appears only for a selected channel. The remembered click
            // handler is keyed on the channel, so selecting another channel builds a new handler
            // instead of toggling the old one. The toggle runs in a coroutine on the given scope.
            selectedChannel?.let { channel ->
                IptvPlaybackAction(
                    label = if (state.isChannelFavourite(channel.id)) "★ Favourite" else "☆ Favourite",
                    onClick = remember(scope, state, channel) {
                        { scope.launch { state.toggleChannelFavourite(channel) } }
                    },
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = "CONNECTED",
                color = BelvaLinColors.success,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
            )
        }
        Spacer(Modifier.height(15.dp))
        Text(
            text = selectedCategory?.name ?: "Live TV",
            color = BelvaLinColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // This counts the loaded liveStreams list, the same list that channelListItems renders.
        Text(
            text = "${state.liveStreams.size} channels in this category",
            color = BelvaLinColors.textMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(4.dp))
        // The account-wide count is passed as null until iptvContentStatus is available.
        Text(
            text = "${formatCount(state.iptvContentStatus?.liveChannelCount)} channels across the full IPTV account",
            color = BelvaLinColors.brandBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weighted spacer pushes the error or EPG block to the bottom of the pane.
        Spacer(Modifier.weight(1f))
        // A player error takes the place of the whole programme block, so EPG data is hidden while
        // an error is set.
        if (state.playerEngine.state.error != null) {
            Text(
                text = state.playerEngine.state.error!!,
                color = BelvaLinThemedColor(0xFFE4B6BB),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        } else if (selectedProgramme != null) {
            // Duration is clamped to at least one second so a programme whose end is not after its
            // start cannot divide by zero. For example, start 1000, end 4600 and now 2800 give
            // 1800 / 3600 = 0.5.
            val duration = (selectedProgramme.endEpochSeconds - selectedProgramme.startEpochSeconds).coerceAtLeast(1L)
            // Share of the current programme that has already aired.
            val progress = ((nowSeconds.longValue - selectedProgramme.startEpochSeconds).toFloat() / duration)
                .coerceIn(0f, 1f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${formatEpgTime(selectedProgramme.startEpochSeconds)} – ${formatEpgTime(selectedProgramme.endEpochSeconds)}",
                    color = BelvaLinColors.brandBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "NOW",
                    color = BelvaLinColors.brandBlueBright,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = selectedProgramme.title,
                color = BelvaLinColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(BelvaLinThemedColor(0x334D6D84L)),
            ) {
                // The filled bar covers the progress share of the full-width track, so 0.5 fills
                // half of it. Times before the start or after the end pin it at empty or full.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(BelvaLinColors.brandBlue),
                )
            }
            Spacer(Modifier.height(7.dp))
            Text(
                text = selectedProgramme.description.ifBlank { "Programme information unavailable." },
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The next-programme line is shown only when a following programme is known.
            selectedNextProgramme?.let { next ->
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "Next ${formatEpgTime(next.startEpochSeconds)}   ${next.title}",
                    color = BelvaLinColors.textMuted,
                    fontSize = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        } else {
            // Shown when there is neither a player error nor a current programme.
            Text(
                text = "No guide information for this channel.",
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Adds one row per entry of state.liveStreams, keyed by channel id. The keys keep row state
 * attached to the right channel when the list changes. Compose rejects duplicate keys, so ids must
 * be unique within the list.
 */
private fun LazyListScope.channelListItems(
    state: BelvaLinDesktopState,
    selectedChannel: XtreamStream?,
    selectedChannelId: MutableState<String?>,
    scope: CoroutineScope,
    categoryGuide: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowSeconds: MutableLongState,
) {
    items(
        items = state.liveStreams,
        key = { channel -> channel.id },
    ) { channel ->
        ChannelListItem(
            channel = channel,
            selectedChannel = selectedChannel,
            state = state,
            selectedChannelIdState = selectedChannelId,
            scope = scope,
            categoryGuideState = categoryGuide,
            nowSecondsState = nowSeconds,
        )
    }
}

/**
 * Renders one row of the live TV list, showing the channel's current programme from the
 * category guide.
 */
@Composable
private fun ChannelListItem(
    channel: XtreamStream,
    selectedChannel: XtreamStream?,
    state: BelvaLinDesktopState,
    selectedChannelIdState: MutableState<String?>,
    scope: CoroutineScope,
    categoryGuideState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowSecondsState: MutableLongState,
) {
    // With no selected channel the null id never matches, so no row is highlighted.
    val selected = channel.id == selectedChannel?.id
    // A channel missing from the guide gets an empty list and so no current title.
    val guide = categoryGuideState.value[channel.id].orEmpty()
    // Programme airing right now, if the guide has one
    val title = guide.firstOrNull {
        // The end is exclusive: at 1000 a programme running 900–1000 is over and one starting
        // at 1000 is current.
        nowSecondsState.longValue in it.startEpochSeconds until it.endEpochSeconds
    }?.title
    IptvChannelRow(
        channel = channel,
        selected = selected,
        programmeTitle = title,
        onClick = remember(
            channel,
            selectedChannel,
            state,
            selectedChannelIdState,
            scope,
        ) {
            // Built only when a remembered key changes, so clock-driven recompositions reuse
            // the same handler.
            IptvLiveTvChannelClick(channel, selectedChannel, state, scope, selectedChannelIdState)
        },
    )
}

private fun IptvLiveTvChannelClick(
    channel: XtreamStream,
    selectedChannel: XtreamStream?,
    state: BelvaLinDesktopState,
    scope: CoroutineScope,
    selectedChannelIdState: MutableState<String?>,
): () -> Unit = {
    // Compared with the selection from before this click, not the value set below.
    val isSelected = channel.id == selectedChannel?.id
    val isPlaying = state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
        state.playbackSession?.mediaId == channel.id
    // Set before branching so a delayed preview still sees this channel as current.
    selectedChannelIdState.value = channel.id
    when {
        // With previews off, every click plays fullscreen at once.
        !state.livePreviewEnabled -> state.playLive(channel, openPlayer = true)
        // Clicking the channel already previewing opens the player instead of restarting
        // playback.
        isSelected && isPlaying -> state.showPlaybackPlayer()
        else -> scope.launch { LivePreviewStarter(state, channel, selectedChannelIdState) }
    }
}

// Live TV screen content: the category sidebar, the channel and details panels and the
// channel list, keeping the selected channel and programme in step with the state.
@Composable
private fun LiveTvContent(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    categoryGuide: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowSeconds: MutableLongState,
    scope: CoroutineScope,
) {
    if (state.iptvSession == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    val liveCategories = state.liveCategoriesForDisplay
    // indexOfFirst gives -1 when the stored category id is not in the list, so this falls back to
    // the first category. On an empty list, getOrNull(0) makes selectedCategory null.
    val selectedCategoryIndex = liveCategories.indexOfFirst { category -> category.id == state.selectedIptvCategoryId }.coerceAtLeast(0)
    val selectedCategory = liveCategories.getOrNull(selectedCategoryIndex)
    val selectedIptvCategoryId = state.selectedIptvCategoryId
    val liveStreams = state.liveStreams
    // Keyed on the category id and the stream list, so switching category or reloading streams
    // resets the selection. It keeps the active live stream only if it is in the current list,
    // otherwise the first stream, or null when the list is empty.
    val selectedChannelId = remember(selectedIptvCategoryId, liveStreams) {
        mutableStateOf(state.activeLiveStream?.id?.takeIf { id -> state.liveStreams.any { it.id == id } } ?: state.liveStreams.firstOrNull()?.id)
    }
    val playbackMediaId = state.playbackSession?.mediaId
    // The playing live channel takes over the selection only when it is in the current list. Playback from
    // another category leaves the selection alone.
    LaunchedEffect(playbackMediaId, state.liveStreams) {
        syncSelectedChannel(state, selectedChannelId)
    }
    // Fills an empty selection with the first stream once the list has entries.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        if (selectedChannelId.value == null) {
            selectedChannelId.value = state.liveStreams.firstOrNull()?.id
        }
    }
    // Loads the category's guide; an empty list clears it, so programmes from the previous category are not shown
    // against no channels.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        CategoryGuideLoader(state, categoryGuide)
    }
    // A channel asked for elsewhere (the restored last channel) is selected once it is in the list.
    LaunchedEffect(state.requestedLiveChannelId, state.liveStreams) {
        RequestedChannelSelection(state, selectedChannelId)
    }
    DisposableEffect(Unit) { disposeLivePreview(state) }

    // A selected id missing from the list falls back to the first stream. This is null only when
    // the list is empty.
    val selectedChannel = state.liveStreams.firstOrNull { it.id == selectedChannelId.value } ?: state.liveStreams.firstOrNull()
    val selectedProgrammes = selectedChannel?.let { categoryGuide.value[it.id].orEmpty() }.orEmpty()
    // The programme airing right now on the selected channel
    val selectedProgramme = selectedProgrammes.firstOrNull {
        // The interval is half-open, so a programme running 100–200 is not current at now = 200.
        // The one starting at 200 is.
        val now = nowSeconds.longValue
        it.startEpochSeconds <= now && now < it.endEpochSeconds
    }
    // This is the first later programme in list order, not necessarily the earliest start. It is
    // null when nothing is airing now.
    val selectedNextProgramme = selectedProgramme?.let { current ->
        selectedProgrammes.firstOrNull { it.startEpochSeconds >= current.endEpochSeconds }
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IptvCategorySidebar(
            title = "CATEGORIES",
            count = liveCategories.size.toString(),
            categories = liveCategories,
            selectedId = selectedIptvCategoryId,
            onSelect = { category -> selectLiveCategory(scope, state, category) },
            modifier = Modifier
                .width(225.dp)
                .fillMaxHeight(),
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(230.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each layout pass reports this panel's bounds within the root, with both flags
                // following playbackOpen.
                IptvPanel(
                    modifier = Modifier
                        .width(410.dp)
                        .fillMaxHeight()
                        .onGloballyPositioned { position ->
                            publishPlaybackBounds(
                                state = state,
                                enabled = state.playbackOpen,
                                playbackVisible = state.playbackOpen,
                                immersive = false,
                                bounds = position.boundsInRoot(),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    LiveTvPreviewContent(state, selectedChannel)
                }
                IptvPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    LiveTvDetailsPane(
                        selectedCategory = selectedCategory,
                        state = state,
                        selectedProgramme = selectedProgramme,
                        selectedNextProgramme = selectedNextProgramme,
                        selectedChannel = selectedChannel,
                        scope = scope,
                        nowSeconds = nowSeconds,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedCategory?.name ?: "Channels",
                    color = BelvaLinColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // This shows the loaded count for the category beside the overall live channel
                // count from the content status.
                Text(
                    text = "${state.liveStreams.size} channels  •  ${formatCount(state.iptvContentStatus?.liveChannelCount)} total",
                    color = BelvaLinColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                channelListItems(
                    state = state,
                    selectedChannel = selectedChannel,
                    selectedChannelId = selectedChannelId,
                    scope = scope,
                    categoryGuide = categoryGuide,
                    nowSeconds = nowSeconds,
                )
            }
        }
    }
}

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

private fun formatCount(value: Int?): String = when {
  value == null -> "—"
  // Millions collapse to one decimal, e.g. 1,540,000 gives "1.5M"; thousands keep every digit with
  // grouping, e.g. 12345 gives "12,345".
  value >= 1_000_000 -> "%.1fM".format(value / 1_000_000.0)
  value >= 1_000 -> "%,d".format(value)
  else -> value.toString()
}

/**
 * Uses the system default zone, so one epoch second can show different 24-hour times on different
 * machines.
 */
private fun formatEpgTime(epochSeconds: Long): String =
  DateTimeFormatter.ofPattern("HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochSecond(epochSeconds))

// Clears the live preview area once the Live TV screen leaves composition.
private fun DisposableEffectScope.disposeLivePreview(state: BelvaLinDesktopState): DisposableEffectResult =
  onDispose { state.clearLivePreviewBounds() }

/**
 * Returns before the selection finishes.
 */
private fun selectLiveCategory(scope: CoroutineScope, state: BelvaLinDesktopState, category: XtreamCategory) {
  scope.launch { state.selectIptvCategory(category.id) }
}

// Reports where the live preview sits in the window so the player can be placed over it.
private fun onLivePreviewPositioned(state: BelvaLinDesktopState, coordinates: LayoutCoordinates) {
  state.updateLivePreviewBounds(coordinates.boundsInRoot())
}

private suspend fun CategoryGuideLoader(
    state: BelvaLinDesktopState,
    categoryGuideState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
) {
    // Without a session nothing is loaded and the guide state is left as it was.
    val session = state.iptvSession ?: return
    val streams = state.liveStreams
    // With no streams, clear the guide so programmes from an earlier category aren't shown.
    if (streams.isEmpty()) {
        categoryGuideState.value = emptyMap()
        return
    }
    val categoryId = state.selectedIptvCategoryId ?: "live"
    // Partial maps are published as they arrive; a failed load ends with an empty map.
    val guide = XtreamGuideRepository.loadCategory(
        session = session,
        categoryId = categoryId,
        streams = streams,
        onPartial = { update -> categoryGuideState.value = update.programmesByStreamId },
    ).getOrNull()
    // A load cancelled by a category switch must not blank the guide the next load is filling.
    currentCoroutineContext().ensureActive()
    categoryGuideState.value = guide?.programmesByStreamId ?: emptyMap()
}

private suspend fun RequestedChannelSelection(
    state: BelvaLinDesktopState,
    selectedChannelIdState: MutableState<String?>,
) {
    // Only a channel present in the loaded live streams is selected; otherwise the selection stays
    // unchanged and the request waits for the list that holds it.
    val requestedChannelId = state.requestedLiveChannelId
    if (requestedChannelId != null && state.liveStreams.any { it.id == requestedChannelId }) {
        state.consumeRequestedLiveChannelId()
        selectedChannelIdState.value = requestedChannelId
    }
}

/**
 * Loads the guide for the current live channels. It publishes partial results while the load runs
 * and the final map when it ends.
 */
private suspend fun loadIptvTvGuide(
    state: BelvaLinDesktopState,
    session: XtreamSession,
    guide: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    selectedChannelId: MutableState<String?>,
    guideLoading: MutableState<Boolean>,
    guideProgress: MutableState<Pair<Int, Int>>,
) {
    val channels = state.liveStreams
    // With no channels it returns before the loading flag or progress is set.
    if (channels.isEmpty()) {
        guide.value = emptyMap()
        return
    }
    // Keeps the selection valid. If it is unset or no longer among the channels, it falls back to
    // the first channel.
    if (selectedChannelId.value == null || channels.none { it.id == selectedChannelId.value }) {
        selectedChannelId.value = channels.firstOrNull()?.id
    }
    guideLoading.value = true
    // Progress starts at 0 of the channel count. onProgress then overwrites it with the
    // repository's totals.
    guideProgress.value = 0 to channels.size

    val categoryId = state.selectedIptvCategoryId ?: "live"
    val loaded = XtreamGuideRepository.loadCategory(
        session = session,
        categoryId = categoryId,
        streams = channels,
        preferLongGuide = true,
        onProgress = { current, total -> guideProgress.value = current to total },
        onPartial = { partial ->
            guide.value = partial.programmesByStreamId
        },
    ).getOrElse {
        // A failed load leaves an empty guide for the category.
        XtreamGuideRepository.CategoryGuide(
            categoryId = categoryId,
            loadedAtMillis = System.currentTimeMillis(),
            programmesByStreamId = emptyMap(),
        )
    }
    // A load cancelled by a category switch leaves the guide and the spinner to the next load.
    currentCoroutineContext().ensureActive()
    // The final map replaces any partial map, including the empty one left by a failure.
    guide.value = loaded.programmesByStreamId
    guideLoading.value = false
}

private suspend fun scrollTimelineToStart(
    timelineScroll: ScrollState,
) {
    // Jumps straight to the start without animating.
    timelineScroll.scrollTo(0)
}

// Row for one entry of a list, such as a category in the sidebar; the selected one is highlighted.
@Composable
internal fun ExperienceListButton(label: String, active: Boolean, onClick: () -> Unit) {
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
            .clickable(onClick = onClick)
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
            text = label,
            color = if (active) BelvaLinColors.textPrimary else BelvaLinColors.textMuted,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// The guide's timeline covers twelve hours from the window's start, four dp a minute.
private const val GUIDE_WINDOW_SECONDS = 12L * 60L * 60L
private val GUIDE_MINUTE_WIDTH = 4.dp
private val GUIDE_CHANNEL_WIDTH = 220.dp

/**
 * Where a programme sits on the guide's timeline: its offset from the window's start and its width,
 * both clipped to the window, or null when it airs wholly outside the window.
 */
internal fun guideProgrammeSpan(programme: XtreamEpgProgramme, windowStartSeconds: Long): Pair<Dp, Dp>? {
    val start = programme.startEpochSeconds.coerceAtLeast(windowStartSeconds)
    val end = programme.endEpochSeconds.coerceAtMost(windowStartSeconds + GUIDE_WINDOW_SECONDS)
    if (end <= start) return null
    return GUIDE_MINUTE_WIDTH * ((start - windowStartSeconds) / 60f) to GUIDE_MINUTE_WIDTH * ((end - start) / 60f)
}

// The times along the top of the timeline, every half hour from the window's start.
@Composable
private fun GuideTimeHeader(windowStartSeconds: Long, timelineScroll: ScrollState) {
    Row(Modifier.fillMaxWidth().height(20.dp)) {
        Spacer(Modifier.width(GUIDE_CHANNEL_WIDTH + 6.dp))
        Box(Modifier.weight(1f).horizontalScroll(timelineScroll)) {
            Box(Modifier.width(GUIDE_MINUTE_WIDTH * (GUIDE_WINDOW_SECONDS / 60f))) {
                for (slot in 0 until GUIDE_WINDOW_SECONDS / 1_800) {
                    Text(
                        text = formatEpgTime(windowStartSeconds + slot * 1_800),
                        modifier = Modifier.offset(x = GUIDE_MINUTE_WIDTH * (slot * 30f)).padding(start = 4.dp),
                        color = BelvaLinColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * One channel of the guide: its logo and name, then its programmes placed by time on the timeline
 * that every row shares, with a line at now. A click on either part selects the channel.
 */
@Composable
private fun GuideChannelTimelineRow(
    stream: XtreamStream,
    items: List<XtreamEpgProgramme>,
    isSelected: Boolean,
    nowSeconds: Long,
    windowStartSeconds: Long,
    timelineScroll: ScrollState,
    onSelect: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().height(56.dp)) {
        Row(
            modifier = Modifier
                .width(GUIDE_CHANNEL_WIDTH)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(if (isSelected) BelvaLinThemedColor(0x5635536A) else BelvaLinThemedColor(0x10162B3B))
                .border(1.dp, if (isSelected) BelvaLinColors.panelBorderStrong else Color.Transparent, RoundedCornerShape(2.dp))
                .clickable(onClick = onSelect)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RemoteArtwork(stream.iconUrl, stream.name, Modifier.size(30.dp), ContentScale.Fit, "TV")
            Spacer(Modifier.width(10.dp))
            Text(stream.name, color = BelvaLinColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(6.dp))
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(timelineScroll)) {
            Box(Modifier.width(GUIDE_MINUTE_WIDTH * (GUIDE_WINDOW_SECONDS / 60f)).fillMaxHeight()) {
                items.forEach { programme ->
                    val (offset, width) = guideProgrammeSpan(programme, windowStartSeconds) ?: return@forEach
                    val airing = programme.startEpochSeconds <= nowSeconds && nowSeconds < programme.endEpochSeconds
                    Column(
                        Modifier
                            .offset(x = offset)
                            .width(width)
                            .fillMaxHeight()
                            .padding(end = 2.dp)
                            .background(if (airing) BelvaLinThemedColor(0x4A547B98L) else BelvaLinThemedColor(0x2635536AL))
                            .clickable(onClick = onSelect)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    ) {
                        Text(programme.title, color = if (airing) BelvaLinColors.textPrimary else BelvaLinColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${formatEpgTime(programme.startEpochSeconds)} – ${formatEpgTime(programme.endEpochSeconds)}", color = BelvaLinColors.textMuted, fontSize = 9.sp, maxLines = 1)
                    }
                }
                Box(Modifier.offset(x = GUIDE_MINUTE_WIDTH * ((nowSeconds - windowStartSeconds) / 60f)).width(2.dp).fillMaxHeight().background(BelvaLinColors.brandBlueBright))
            }
        }
    }
}

/**
 * Places the video over a preview panel: while playback is open and shown there rather than
 * immersive, the panel's bounds go to the state; otherwise they are cleared.
 */
private fun publishPlaybackBounds(state: BelvaLinDesktopState, enabled: Boolean, playbackVisible: Boolean, immersive: Boolean, bounds: Rect) {
    if (enabled && playbackVisible && !immersive) state.updateLivePreviewBounds(bounds) else state.clearLivePreviewBounds()
}
