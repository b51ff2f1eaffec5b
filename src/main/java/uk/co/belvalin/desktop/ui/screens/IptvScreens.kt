/*
 * Compose screens for an Xtream-style IPTV account: Live TV, the TV guide, Movies, Series and
 * Search, plus the panels, buttons and cards they share. Each screen reads the session,
 * categories, streams and catalogues from BelvaLinDesktopState and keeps its own remembered state,
 * such as the selected channel, a stream-id-to-programmes guide map, a seconds clock, search text,
 * sort and filter. Loads run in LaunchedEffects keyed on the category and stream list, so a
 * category switch cancels the running load; the guide loaders check that they are still active
 * before their final write so a cancelled load cannot overwrite the next. Clicks go back to the
 * state as actions such as playLive, selectIptvCategory, playMovie and playEpisode. The preview
 * panels report their window bounds through publishPlaybackBounds so video can sit over them, and
 * disposeLivePreview clears those bounds when a screen leaves composition.
 */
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
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import androidx.compose.runtime.produceState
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
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamMovieDetails
import uk.co.belvalin.desktop.data.iptv.XtreamSeason
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamSeriesDetails
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaKind
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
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
    // Scope tied to this screen's composition: the prefetch loop and category selection run in it,
    // and it is cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    // Programmes per stream id for the selected category; it lives at screen level and is passed
    // down as MutableState so loadCategoryGuide can write partial results that the channel rows
    // and the details pane read.
    val categoryGuide = remember {
        mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap())
    }
    // Whole epoch seconds: the integer division drops the milliseconds, so 1_700_000_123_456 ms
    // becomes 1_700_000_123. Being a MutableLongState, each tick recomposes only the readers of
    // longValue.
    val nowSeconds = remember {
        mutableLongStateOf(System.currentTimeMillis() / 1_000)
    }

    // LaunchedEffect(Unit) starts once per entry into composition and is cancelled on exit, which
    // is what ends this endless loop. Between ticks the current programme and its progress bar can
    // lag the real time by up to thirty seconds.
    LaunchedEffect(Unit) {
        while (true) {
            nowSeconds.longValue = System.currentTimeMillis() / 1_000
            kotlinx.coroutines.delay(30_000)
        }
    }
    // Start and stop are paired in one DisposableEffect so the loop is stopped exactly when the
    // screen is disposed; the loop is handed this screen's scope.
    DisposableEffect(Unit) {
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
    // Composition-bound scope for category selection, favourites and the Now button's scroll.
    val scope = rememberCoroutineScope()
    // Programmes keyed by stream id, filled progressively by loadIptvTvGuide's partial callback
    // and replaced by its final result.
    val guide = remember { mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap()) }
    // True while a guide load runs; it switches the status text to progress and holds back the
    // empty-guide message.
    val guideLoading = remember { mutableStateOf(false) }
    // Pair of (done, total) from the loader's progress callback; 0 to 0 until the first load
    // starts.
    val guideProgress = remember { mutableStateOf(0 to 0) }
    // Starts from the active live stream, which may belong to another category; loadIptvTvGuide
    // replaces it with the first channel when it is not in the current list.
    val selectedChannelId = remember { mutableStateOf(state.activeLiveStream?.id) }
    val nowSeconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    // Floors now to a multiple of 1 800 epoch seconds. Example: now = 6 440 gives 6 440 % 1 800 =
    // 1 040, so the window starts at 5 400, 17 minutes 20 seconds earlier.
    val windowStartSeconds = remember { mutableLongStateOf(nowSeconds.longValue - nowSeconds.longValue % 1_800) }
    // One ScrollState shared by the time header and every channel row, so all timelines move
    // together.
    val timelineScroll = rememberScrollState()
    // The clock ticks every thirty seconds; the window starts at the half hour before now.
    LaunchedEffect(Unit) {
        while (true) {
            nowSeconds.longValue = System.currentTimeMillis() / 1_000
            // Recomputed each tick, so on crossing a half-hour boundary the window moves on by 1
            // 800 s and every block shifts left by 30 minutes × 4 dp = 120 dp.
            windowStartSeconds.longValue = nowSeconds.longValue - nowSeconds.longValue % 1_800
            kotlinx.coroutines.delay(30_000)
        }
    }
    IptvScreenShell("TV Guide", onBackHome) {
        // Read inside the shell so the title and back button still show when no account is
        // connected.
        val session = state.iptvSession
        if (session == null) {
            IptvConnectRequired(onNavigate)
        } else {
            val selectedId = state.selectedIptvCategoryId
            // Remembered on scope and state so the lambda keeps its identity across
            // recompositions, which lets each category row remember its own click handler below.
            val onSelect: (XtreamCategory) -> Unit = remember(scope, state) { { category -> selectLiveCategory(scope, state, category) } }
            // Null when the selected id is absent from the current list, which holds until the
            // guide loader resets the selection.
            val selectedStream = state.liveStreams.firstOrNull { it.id == selectedChannelId.value }
            // Keyed on category and stream list: a change cancels the running load and starts a
            // new one, which is why the loader checks it is still active before its final write.
            LaunchedEffect(selectedId, state.liveStreams) {
                loadIptvTvGuide(state, session, guide, selectedChannelId, guideLoading, guideProgress)
            }
            // Clears the preview bounds when the guide leaves composition, so video is no longer
            // placed over a panel that is gone.
            DisposableEffect(Unit) { disposeLivePreview(state) }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                IptvPanel(Modifier.width(225.dp).fillMaxHeight()) {
                    LazyColumn(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Keys by category id so rows keep their remembered state when the list
                        // changes.
                        items(state.liveCategoriesForDisplay, key = { it.id }) { category ->
                            val selected = category.id == selectedId
                            // A stable per-row click lambda; it changes only when onSelect or the
                            // category changes.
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
                        // Each time the panel is positioned its root bounds are published;
                        // playbackOpen goes in as both enabled and visible and immersive is false,
                        // so bounds are set while playback is open and cleared otherwise.
                        IptvPanel(
                            modifier = Modifier.width(356.dp).fillMaxHeight().onGloballyPositioned { position ->
                                publishPlaybackBounds(state, state.playbackOpen, state.playbackOpen, false, position.boundsInRoot())
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            LiveTvPreviewContent(state, selectedStream)
                        }
                        IptvPanel(Modifier.weight(1f).fillMaxHeight()) {
                            // Only the selected channel's programmes; empty when nothing is
                            // selected or the channel has no guide entry.
                            val programmes = selectedStream?.let { guide.value[it.id] }.orEmpty()
                            val now = nowSeconds.longValue
                            // Half-open interval: with 20:00–21:00 and 21:00–22:00, at 21:00
                            // exactly the second programme is current.
                            val current = programmes.firstOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }
                            // selectedNextProgramme is the first programme in list order that
                            // starts at or after the current one ends; it stays null whenever no
                            // programme is current.
                            LiveTvDetailsPane(
                                selectedCategory = state.liveCategoriesForDisplay.firstOrNull { it.id == selectedId },
                                state = state,
                                selectedProgramme = current,
                                selectedNextProgramme = current?.let { c -> programmes.firstOrNull { it.startEpochSeconds >= c.endEpochSeconds } },
                                selectedChannel = selectedStream,
                                scope = scope,
                                nowSeconds = nowSeconds,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While loading this reads, for example, "Loading guide 12/40"; otherwise
                        // it shows the category's channel count.
                        Text(
                            text = if (guideLoading.value) "Loading guide  ${guideProgress.value.first}/${guideProgress.value.second}"
                            else "${state.liveStreams.size} channels",
                            color = BelvaLinColors.textMuted,
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        // Scrolling to 0 brings back the window's start, the half hour before now,
                        // on the header and every row at once.
                        IptvPlaybackAction("‹  Now") { scope.launch { scrollTimelineToStart(timelineScroll) } }
                    }
                    Spacer(Modifier.height(8.dp))
                    // all() is true for an empty map as well, so a failed or empty load shows the
                    // message too; it is held back while a load is running.
                    if (!guideLoading.value && guide.value.values.all { it.isEmpty() }) {
                        BelvaLinContentStateMessage(
                            title = "No guide for this category",
                            message = "The provider lists no programmes for these channels.",
                            kind = BelvaLinContentStateKind.EMPTY,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Same ScrollState and window start as the rows, so the labels line up with
                    // the programme blocks.
                    GuideTimeHeader(windowStartSeconds.longValue, timelineScroll)
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Rows keyed by stream id, so remembered click handlers stay with their
                        // channel.
                        items(state.liveStreams, key = { it.id }) { stream ->
                            val channelItems = guide.value[stream.id].orEmpty()
                            // The selection handler is kept across recompositions for the same stream, selection and state.
                            val onSelect = remember(stream, selectedStream, state) {
                                {
                                    // selectedStream is captured when the lambda is remembered; it
                                    // is one of the remember keys, so the comparison never uses an
                                    // old selection.
                                    val isSelectedChannel = stream.id == selectedStream?.id
                                    // The channel counts as previewing only when the playback
                                    // session is live TV and its media id is this stream's id.
                                    val isPreviewingChannel =
                                        state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
                                            state.playbackSession?.mediaId == stream.id
                                    // The selection is set before playback starts, so the row is
                                    // highlighted whichever branch runs.
                                    selectedChannelId.value = stream.id
                                    // A second click on the channel already previewing opens the full player.
                                    if (isSelectedChannel && isPreviewingChannel) {
                                        state.showPlaybackPlayer()
                                    } else {
                                        // Called with the stream alone here, while the search
                                        // screen passes true as playLive's second argument.
                                        state.playLive(stream)
                                    }
                                }
                            }
                            // The clock and window are passed as plain Long values read here, so
                            // every row recomposes on each tick and the now line and airing
                            // highlight move.
                            GuideChannelTimelineRow(
                                stream = stream,
                                items = channelItems,
                                isSelected = stream.id == selectedStream?.id,
                                nowSeconds = nowSeconds.longValue,
                                windowStartSeconds = windowStartSeconds.longValue,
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
    // Hover comes from the interaction source and focus from onFocusChanged; either one makes the
    // button active.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused = remember { mutableStateOf(false) }
    val active = hovered || focused.value
    // onFocusChanged must stay ahead of focusable() in the chain, because it only sees focus from
    // the focus modifiers that follow it. clip comes before background so the fill is rounded, and
    // the padding is last so it falls inside the click area.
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
    // Content sits 18 dp below the title row and takes the rest of the padded column.
    Column(Modifier.fillMaxSize().padding(28.dp), Arrangement.Top, Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = BelvaLinColors.textPrimary, fontSize = 29.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            IptvBackButton(onBackHome)
        }
        Spacer(Modifier.height(18.dp))
        content()
    }
}

/**
 * The back button on each IPTV title row; hover or keyboard focus brightens its fill and border
 * and turns its label white, and clicking calls onClick.
 */
@Composable
private fun IptvBackButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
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

/**
 * The fixed 210 dp panel that each IPTV screen shows in place of its content when the state has no
 * IPTV session.
 */
@Composable
internal fun IptvConnectRequired(onNavigate: (BelvaLinSection) -> Unit) {
    IptvPanel(modifier = Modifier.fillMaxWidth().height(210.dp)) {
        IptvConnectRequiredContent(onNavigate = onNavigate)
    }
}

/**
 * A titled, counted list of categories in a panel; rows are keyed by id and the one matching
 * selectedId is highlighted, or none when selectedId is null or matches nothing.
 */
@Composable
private fun IptvCategorySidebar(
    title: String,
    count: String,
    categories: List<XtreamCategory>,
    selectedId: String?,
    onSelect: (XtreamCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    IptvPanel(modifier = modifier) {
        Column(Modifier.fillMaxSize().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is passed as a ready-made string, so callers decide its formatting.
                Text(title, color = BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                Spacer(Modifier.weight(1f))
                Text(count, color = BelvaLinColors.textMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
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
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Track keyboard focus separately from hover so a focused row is highlighted too.
    var focused by remember { mutableStateOf(false) }
    // A selected row stays highlighted without hover or focus, because selection counts as active
    // too.
    val active = hovered || focused || selected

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
        // The raw channel id is shown as a small muted label ahead of the logo.
        Text(
            text = channel.id,
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp,
            maxLines = 1,
        )
        Spacer(Modifier.width(12.dp))
        // With no icon URL, or one that fails, RemoteArtwork gets "TV" as its fallback mark.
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
        // A null programme title becomes an empty string, but the weighted text keeps its space,
        // so LIVE and the chevron stay at the right edge.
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

@Composable
internal fun IptvSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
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
                // The placeholder is drawn under the inner field only while the value is empty, so
                // it goes away with the first typed character.
                if (value.isEmpty()) BelvaLinText(placeholder, color = BelvaLinColors.textMuted, fontSize = 11.sp)
                inner()
            }
        }
    )
}

/**
 * A spinner and message centred in a panel that fills the space it is given; the catalogue screens
 * show it while searching or loading.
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
 * The container behind most IPTV panels: clipped to 2 dp corners, filled with a diagonal gradient
 * and outlined; content is aligned top-start unless the caller says otherwise.
 */
@Composable
internal fun IptvPanel(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit
) {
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
    // Loading takes precedence over the channel preview, and the state's progress text is used
    // when present.
    if (state.iptvLoading) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = BelvaLinColors.brandBlue, strokeWidth = 2.dp)
            Spacer(Modifier.height(10.dp))
            Text(state.iptvProgress ?: "Loading Live TV…", color = BelvaLinColors.textMuted, fontSize = 11.sp)
        }
    } else {
        Box(Modifier.fillMaxSize()) {
            // With no channel, the artwork gets a null URL and falls back to the "LIVE TV" mark.
            RemoteArtwork(
                selectedChannel?.iconUrl,
                selectedChannel?.name,
                Modifier.align(Alignment.Center).size(110.dp),
                ContentScale.Fit,
                "LIVE TV"
            )
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(BelvaLinThemedColor(0xA0162B3B))
                    .padding(13.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    selectedChannel?.name ?: "No channels",
                    color = BelvaLinColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The first branch covers any playback session that is not live TV, including
                // none; engine statuses only matter once a live session exists. Example: a live
                // session with status ERROR and a null error message shows "Playback error".
                val playbackMessage = when {
                    state.playbackSession?.type != DesktopPlaybackType.LIVE_TV -> {
                        if (state.livePreviewEnabled) "Click a channel to preview • click the active channel again to open the player"
                        else "Live preview is off • click a channel to open the player"
                    }
                    state.playerEngine.state.status == PlayerStatus.LOADING -> "Starting preview…"
                    state.playerEngine.state.status == PlayerStatus.PAUSED -> "Preview paused"
                    state.playerEngine.state.status == PlayerStatus.ERROR -> state.playerEngine.state.error ?: "Playback error"
                    else -> "Live preview playing"
                }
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
    // Shared by the Live TV and guide screens; both compose it only while a session exists, which
    // the fixed CONNECTED label relies on.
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
            Spacer(Modifier.weight(1f))
            // The favourite action appears only when a channel is selected; the toggle is a
            // suspend call, so it runs in the given scope, and the click lambda is remembered per
            // scope, state and channel.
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
        // Counts the channels of the current category only, unlike the account-wide total below.
        Text(
            text = "${state.liveStreams.size} channels in this category",
            color = BelvaLinColors.textMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(4.dp))
        // formatCount shows a dash while the content status or its live count is null.
        Text(
            text = "${formatCount(state.iptvContentStatus?.liveChannelCount)} channels across the full IPTV account",
            color = BelvaLinColors.brandBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weighted spacer pushes the error or programme block to the bottom of the pane.
        Spacer(Modifier.weight(1f))
        // A player error takes the place of programme information until the engine clears it.
        if (state.playerEngine.state.error != null) {
            Text(
                text = state.playerEngine.state.error!!,
                color = BelvaLinThemedColor(0xFFE4B6BB),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        } else if (selectedProgramme != null) {
            // The duration is at least 1 s, so a zero-length entry cannot divide by zero. Example:
            // 1 900 s aired of a 3 600 s programme gives a bar about 0.53 of the width; the clamp
            // keeps the bar between empty and full before and after the slot.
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
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(BelvaLinColors.brandBlue),
                )
            }
            Spacer(Modifier.height(7.dp))
            // A blank description falls back to the placeholder text rather than an empty line.
            Text(
                text = selectedProgramme.description.ifBlank { "Programme information unavailable." },
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The "Next" line appears only when a following programme was found for the current
            // one.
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
            Text(
                text = "No guide information for this channel.",
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Emits one ChannelListItem per live stream, keyed by channel id, handing each row the shared
 * selection, guide and clock states so it reads them itself.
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
    val selected = channel.id == selectedChannel?.id
    val guide = categoryGuideState.value[channel.id].orEmpty()
    // Programme airing right now, if the guide has one
    val title = guide.firstOrNull {
        // The same half-open test as elsewhere: a programme ending at 21:00 is no longer current
        // at 21:00.
        nowSecondsState.longValue in it.startEpochSeconds until it.endEpochSeconds
    }?.title
    // remember keeps the handler that liveTvChannelClick builds; the builder is only called again
    // when one of the keys changes.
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
            liveTvChannelClick(channel, selectedChannel, state, scope, selectedChannelIdState)
        },
    )
}

/**
 * Builds a channel row's click handler. It sets the selected id first, then with preview off opens
 * the full player; on a second click of the selected channel that is already playing live it shows
 * the player; otherwise it starts a preview in the scope. Example: preview on, channel A selected
 * and playing, click A → player shown; click B → B is selected and previewed.
 */
private fun liveTvChannelClick(
    channel: XtreamStream,
    selectedChannel: XtreamStream?,
    state: BelvaLinDesktopState,
    scope: CoroutineScope,
    selectedChannelIdState: MutableState<String?>,
): () -> Unit = {
    val isSelected = channel.id == selectedChannel?.id
    val isPlaying = state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
        state.playbackSession?.mediaId == channel.id
    selectedChannelIdState.value = channel.id
    when {
        // With preview off, every click opens the full player, even for the channel already
        // selected.
        !state.livePreviewEnabled -> state.playLive(channel, openPlayer = true)
        isSelected && isPlaying -> state.showPlaybackPlayer()
        else -> scope.launch { startLivePreview(state, channel, selectedChannelIdState) }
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
    // The early return leaves the effects below out of composition, so none of them run without a
    // session.
    if (state.iptvSession == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    val liveCategories = state.liveCategoriesForDisplay
    // indexOfFirst gives -1 when the selected id is null or unknown, and the coercion turns that
    // into 0, so the first category's name is shown; selectedCategory is null only for an empty
    // list. The sidebar still highlights by id alone.
    val selectedCategoryIndex = liveCategories.indexOfFirst { category -> category.id == state.selectedIptvCategoryId }.coerceAtLeast(0)
    val selectedCategory = liveCategories.getOrNull(selectedCategoryIndex)
    val selectedIptvCategoryId = state.selectedIptvCategoryId
    val liveStreams = state.liveStreams
    // Rebuilt when the category or stream list changes: it prefers the active live stream if it is
    // in the list, then the first channel, and is null for an empty list.
    val selectedChannelId = remember(selectedIptvCategoryId, liveStreams) {
        mutableStateOf(state.activeLiveStream?.id?.takeIf { id -> state.liveStreams.any { it.id == id } } ?: state.liveStreams.firstOrNull()?.id)
    }
    // Read here so the effect below restarts whenever playback moves to another media id.
    val playbackMediaId = state.playbackSession?.mediaId
    // The playing live channel takes over the selection only when it is in the current list. Playback from
    // another category leaves the selection alone.
    LaunchedEffect(playbackMediaId, state.liveStreams) {
        syncSelectedChannel(state, selectedChannelId)
    }
    // Fills an empty selection with the first channel when the category or list changes; it stays
    // null for an empty list.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        if (selectedChannelId.value == null) {
            selectedChannelId.value = state.liveStreams.firstOrNull()?.id
        }
    }
    // Loads the category's guide; an empty list clears it, so programmes from the previous category are not shown
    // against no channels.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        loadCategoryGuide(state, categoryGuide)
    }
    // A channel asked for elsewhere (the restored last channel) is selected once it is in the list.
    LaunchedEffect(state.requestedLiveChannelId, state.liveStreams) {
        selectRequestedChannel(state, selectedChannelId)
    }
    // Clears the preview bounds when the Live TV content leaves composition.
    DisposableEffect(Unit) { disposeLivePreview(state) }

    // Falls back to the first channel when the selected id matches nothing, so the panels show a
    // channel while the id state catches up.
    val selectedChannel = state.liveStreams.firstOrNull { it.id == selectedChannelId.value } ?: state.liveStreams.firstOrNull()
    // The inner orEmpty covers a channel with no guide entry, and the outer one covers no channel
    // at all.
    val selectedProgrammes = selectedChannel?.let { categoryGuide.value[it.id].orEmpty() }.orEmpty()
    // The programme airing right now on the selected channel
    val selectedProgramme = selectedProgrammes.firstOrNull {
        val now = nowSeconds.longValue
        it.startEpochSeconds <= now && now < it.endEpochSeconds
    }
    // Only looked for when a programme is current; otherwise there is no "Next" line.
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
                // The preview panel here is 410 dp wide; its bounds are published the same way as
                // on the guide screen, so video is placed over it while playback is open.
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
                // Category channel count beside the account-wide total, for example "40 channels
                // •  12,345 total".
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
                // The rows read the shared guide and clock states themselves, so a partial guide
                // update or a clock tick recomposes only the rows that read them.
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
private fun onPlaybackActionFocusChanged(
    focused: MutableState<Boolean>,
    state: FocusState
) {
    focused.value = state.isFocused
}

// Mirrors the focus state of the back button into its highlight state.
private fun onBackButtonFocusChanged(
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
        // The weighted spacer pushes the button to the bottom of the fixed-height panel.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .width(150.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x685D8FAFL))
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

/**
 * Compact count text. Examples: null → "—", 2 500 000 → "2.5M", 12 345 → "12,345", 999 → "999".
 * Grouping and the decimal mark follow the default locale, since String.format uses it.
 */
private fun formatCount(value: Int?): String = when {
  value == null -> "—"
  value >= 1_000_000 -> "%.1fM".format(value / 1_000_000.0)
  value >= 1_000 -> "%,d".format(value)
  else -> value.toString()
}

/**
 * Hours and minutes on a 24-hour clock in the system's default zone; epoch second 0 reads "00:00"
 * when that zone is UTC. The formatter is built on each call.
 */
private fun formatEpgTime(epochSeconds: Long): String =
  DateTimeFormatter.ofPattern("HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochSecond(epochSeconds))

// Clears the live preview area once the Live TV screen leaves composition.
private fun DisposableEffectScope.disposeLivePreview(state: BelvaLinDesktopState): DisposableEffectResult =
  onDispose { state.clearLivePreviewBounds() }

/**
 * Lets a plain click callback start the suspend category selection; the job is cancelled with the
 * scope if the screen leaves.
 */
private fun selectLiveCategory(scope: CoroutineScope, state: BelvaLinDesktopState, category: XtreamCategory) {
  scope.launch { state.selectIptvCategory(category.id) }
}

// Reports where the live preview sits in the window so the player can be placed over it.
private fun onLivePreviewPositioned(state: BelvaLinDesktopState, coordinates: LayoutCoordinates) {
  state.updateLivePreviewBounds(coordinates.boundsInRoot())
}

/**
 * Fills the Live TV screen's guide map: no session leaves it untouched, an empty stream list
 * clears it, and otherwise partial maps stream in before the final result replaces them.
 */
private suspend fun loadCategoryGuide(
    state: BelvaLinDesktopState,
    categoryGuideState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
) {
    // Without a session the previous map is kept as it is.
    val session = state.iptvSession ?: return
    val streams = state.liveStreams
    if (streams.isEmpty()) {
        categoryGuideState.value = emptyMap()
        return
    }
    // A null category id is sent to the repository as "live".
    val categoryId = state.selectedIptvCategoryId ?: "live"
    // Each partial update replaces the whole map, so rows fill in as the load goes on; getOrNull
    // turns a failure into null, which the final write turns into an empty map.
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

private suspend fun selectRequestedChannel(
    state: BelvaLinDesktopState,
    selectedChannelIdState: MutableState<String?>,
) {
    // Only a channel present in the loaded live streams is selected; otherwise the selection stays
    // unchanged and the request waits for the list that holds it.
    val requestedChannelId = state.requestedLiveChannelId
    if (requestedChannelId != null && state.liveStreams.any { it.id == requestedChannelId }) {
        // The request is consumed before it is applied, so the effect keyed on the request id sees
        // null when the stream list later changes and cannot select it a second time.
        state.consumeRequestedLiveChannelId()
        selectedChannelIdState.value = requestedChannelId
    }
}

/**
 * Guide loader for the TV guide: it clears the map for an empty list, fixes the selection to a
 * channel in the list, marks loading with 0/total, loads the long guide with progress and partial
 * updates, falls back to an empty guide on failure, and only then clears the loading flag.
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
    if (channels.isEmpty()) {
        guide.value = emptyMap()
        return
    }
    // The selection is fixed before the load so the preview and details panes have a channel while
    // programmes arrive.
    if (selectedChannelId.value == null || channels.none { it.id == selectedChannelId.value }) {
        selectedChannelId.value = channels.firstOrNull()?.id
    }
    guideLoading.value = true
    // The status line reads "0/40" for 40 channels until the first progress callback arrives.
    guideProgress.value = 0 to channels.size

    // As on the Live TV screen, a null category id is sent as "live".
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
    guide.value = loaded.programmesByStreamId
    guideLoading.value = false
}

private suspend fun scrollTimelineToStart(
    timelineScroll: ScrollState,
) {
    // Jumps without animation; because the header and every row share this ScrollState, they all
    // return to the window's start together.
    timelineScroll.scrollTo(0)
}

// Row for one entry of a list, such as a category in the sidebar; the selected one is highlighted.
@Composable
internal fun ExperienceListButton(label: String, active: Boolean, onClick: () -> Unit) {
    // A 44 dp row with a 3 dp marker bar; the active row gets a tinted fill, an outline and a
    // brand-blue marker, while inactive rows have a transparent fill and a zero-width border.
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
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(22.dp)
                .background(
                    if (active) BelvaLinColors.brandBlue else BelvaLinThemedColor(0x244F86A8L),
                ),
        )
        Spacer(modifier = Modifier.width(10.dp))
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
/**
 * Four dp a minute makes the twelve-hour timeline 720 × 4 = 2 880 dp wide, and each half-hour slot
 * 120 dp.
 */
private val GUIDE_MINUTE_WIDTH = 4.dp
/**
 * The fixed channel column; the header adds the same 6 dp gap as the rows so its labels line up
 * with the programme blocks.
 */
private val GUIDE_CHANNEL_WIDTH = 220.dp

/**
 * Where a programme sits on the guide's timeline: its offset from the window's start and its width,
 * both clipped to the window, or null when it airs wholly outside the window.
 */
internal fun guideProgrammeSpan(programme: XtreamEpgProgramme, windowStartSeconds: Long): Pair<Dp, Dp>? {
    // Both ends are clipped to the window. Example: with start W, a programme from W − 600 to W +
    // 1 800 becomes W to W + 1 800, which gives offset 0 dp and width 30 min × 4 dp = 120 dp.
    val start = programme.startEpochSeconds.coerceAtLeast(windowStartSeconds)
    val end = programme.endEpochSeconds.coerceAtMost(windowStartSeconds + GUIDE_WINDOW_SECONDS)
    // This also drops zero-length entries and any programme that starts at or after the window's
    // end, since its end is capped below its start.
    if (end <= start) return null
    // Minutes are taken as Float, so a programme starting 90 s into the window sits at 1.5 × 4 = 6
    // dp.
    return GUIDE_MINUTE_WIDTH * ((start - windowStartSeconds) / 60f) to GUIDE_MINUTE_WIDTH * ((end - start) / 60f)
}

// The times along the top of the timeline, every half hour from the window's start.
@Composable
private fun GuideTimeHeader(windowStartSeconds: Long, timelineScroll: ScrollState) {
    Row(Modifier.fillMaxWidth().height(20.dp)) {
        // The spacer matches the channel column plus the 6 dp gap, so the header scrolls over the
        // timeline area only.
        Spacer(Modifier.width(GUIDE_CHANNEL_WIDTH + 6.dp))
        Box(Modifier.weight(1f).horizontalScroll(timelineScroll)) {
            Box(Modifier.width(GUIDE_MINUTE_WIDTH * (GUIDE_WINDOW_SECONDS / 60f))) {
                // 43 200 / 1 800 = 24 labels; slot n sits at n × 30 × 4 = n × 120 dp, so slot 3
                // reads the window start plus 90 minutes at 360 dp.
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
    // Each row is 56 dp tall: the fixed channel cell, a 6 dp gap, then the scrolling timeline.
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
        // The shared ScrollState ties this row's scroll position to the header's and every other
        // row's.
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(timelineScroll)) {
            Box(Modifier.width(GUIDE_MINUTE_WIDTH * (GUIDE_WINDOW_SECONDS / 60f)).fillMaxHeight()) {
                items.forEach { programme ->
                    val (offset, width) = guideProgrammeSpan(programme, windowStartSeconds) ?: return@forEach
                    // The same half-open test as the details pane, so at a boundary only the
                    // programme that is starting is highlighted.
                    val airing = programme.startEpochSeconds <= nowSeconds && nowSeconds < programme.endEpochSeconds
                    // The block is offset from the window's start and sized to its clipped span;
                    // the end padding leaves a 2 dp gap between neighbours, and a click on a block
                    // also selects the channel.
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
                // Drawn after the blocks so it sits on top. Example: 17 minutes after the window
                // start puts the line at 68 dp; since the window starts at most 30 minutes before
                // now, it always falls within the first 120 dp.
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

// Movies screen: keeps its search, sort, filter and selection state and hands the content to the shell.
// Search, sort and filter state is reset whenever the IPTV session changes.
@Composable
fun IptvMoviesScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit
) {
    // Scope for category selection, used by the sidebar's callback.
    val scope = rememberCoroutineScope()

    // Search, results, sort and filter are keyed on the session, so switching accounts starts them
    // over.
    val search = remember(state.iptvSession) { mutableStateOf("") }
    val searchResults = remember(state.iptvSession) { mutableStateOf(emptyList<XtreamMovie>()) }
    val searchLoading = remember(state.iptvSession) { mutableStateOf(false) }
    val movieSort = remember(state.iptvSession) { mutableStateOf(IptvCatalogueSort.DEFAULT) }
    val movieFilter = remember(state.iptvSession) { mutableStateOf(IptvCatalogueFilter.ALL) }
    // Not keyed on the session: an opened movie stays open until it is closed or replaced by a new
    // request.
    val selectedMovie = remember { mutableStateOf(state.requestedMovie) }

    // A movie requested from elsewhere in the app is opened once, then the request is cleared.
    LaunchedEffect(state.requestedMovie) {
        state.requestedMovie?.let { movie ->
            selectedMovie.value = movie
            state.clearRequestedMovie()
        }
    }

    IptvScreenShell(title = "Movies", onBackHome = onBackHome) {
        // All state is passed down as MutableState, so the content reads and writes it without
        // owning it.
        IptvMoviesScreenContent(
            state = state,
            onNavigate = onNavigate,
            searchResults = searchResults,
            searchLoading = searchLoading,
            selectedMovie = selectedMovie,
            search = search,
            sort = movieSort,
            filter = movieFilter,
            scope = scope
        )
    }
}

// The series screen keeps its search, sort, filter and selection state and hands
// them to the shell's content.
@Composable
fun IptvSeriesScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    // Scope for loading series categories from the sidebar.
    val scope = rememberCoroutineScope()
    val session = state.iptvSession
    val search = remember(session) { mutableStateOf("") }
    val seriesResults = remember(session) { mutableStateOf<List<XtreamSeries>>(emptyList()) }
    val seriesLoading = remember(session) { mutableStateOf(false) }
    val seriesSort = remember(session) { mutableStateOf(IptvCatalogueSort.DEFAULT) }
    val seriesFilter = remember(session) { mutableStateOf(IptvCatalogueFilter.ALL) }
    // Starts from a pending request so a series handed over by the search screen opens on the
    // first frame.
    val selectedSeries = remember { mutableStateOf(state.requestedSeries) }

    // Opens a series requested from elsewhere, then clears the request.
    LaunchedEffect(state.requestedSeries) {
        state.requestedSeries?.let {
            selectedSeries.value = it
            state.clearRequestedSeries()
        }
    }
    IptvScreenShell("Series", onBackHome) {
        IptvSeriesScreenContent(
            state,
            onNavigate,
            seriesResults,
            seriesLoading,
            selectedSeries,
            search,
            seriesSort,
            seriesFilter,
            scope,
        )
    }
}

/**
 * Adapts a movie to the poster card. The metadata joins year and rating, so year "2019" with
 * rating 7.4 gives "2019  •  ★ 7.4", and with neither it is empty and the card shows no metadata.
 * Progress marks the card in progress only when resumable.
 */
@Composable
private fun IptvMovieCard(
    movie: XtreamMovie,
    progress: BelvaLinIptvStateStore.PlaybackProgress?,
    favourite: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
) {
    IptvPosterCard(
        title = movie.name,
        artworkUrl = movie.posterUrl,
        metadata = listOfNotNull(movie.year, movie.rating?.let { "★ $it" }).joinToString("  •  "),
        favourite = favourite,
        watched = watched,
        inProgress = progress?.resumable == true,
        progressFraction = progress?.fraction ?: 0f,
        onClick = onClick,
    )
}

/**
 * Adapts a series to the poster card; its progress fraction is always 0, so series cards never
 * draw a progress bar, and whether it is in progress comes from the caller.
 */
@Composable
private fun IptvSeriesCard(
    series: XtreamSeries,
    favourite: Boolean,
    watched: Boolean,
    inProgress: Boolean,
    onClick: () -> Unit,
) {
    IptvPosterCard(
        title = series.name,
        artworkUrl = series.coverUrl,
        metadata = listOfNotNull(series.releaseDate, series.rating?.let { "★ $it" }).joinToString("  •  "),
        favourite = favourite,
        watched = watched,
        inProgress = inProgress,
        progressFraction = 0f,
        onClick = onClick,
    )
}

// Poster card for an IPTV title: artwork, hover and focus highlight, state badges and progress bar.
@Composable
private fun IptvPosterCard(
    title: String,
    artworkUrl: String?,
    metadata: String,
    favourite: Boolean,
    watched: Boolean,
    inProgress: Boolean,
    progressFraction: Float,
    onClick: () -> Unit,
) {
    // Hover and keyboard focus both highlight the card, giving it a bright border, a darkening
    // gradient and a brighter title.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val highlighted = hovered || focused

    Column(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clickable(onClick = onClick)
            .focusable(),
    ) {
        // A 0.68 aspect ratio gives a portrait poster: a 142 dp-wide cell is about 209 dp tall.
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(0.68f)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x3035536AL))
                .border(
                    if (highlighted) 2.dp else 0.dp,
                    if (highlighted) BelvaLinColors.brandBlueBright else Color.Transparent,
                    RoundedCornerShape(2.dp),
                ),
        ) {
            RemoteArtwork(artworkUrl, title, Modifier.fillMaxSize(), ContentScale.Crop)
            if (highlighted) {
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, BelvaLinThemedColor(0x380B1721L)))))
            }
            // The badge row appears only when some badge applies; watched replaces in progress, so
            // a card shows at most two badges.
            if (favourite || watched || inProgress) {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (favourite) {
                        IptvPosterBadge("\u2605")
                    }
                    if (watched) {
                        IptvPosterBadge("\u2713")
                    } else if (inProgress) {
                        IptvPosterBadge("\u25B6")
                    }
                }
            }
            // The bar is hidden for watched titles; its fill is at least 2% wide, so 0.005
            // progress still shows a sliver.
            if (progressFraction > 0f && !watched) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(BelvaLinThemedColor(0x77000000L)))
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progressFraction.coerceIn(0.02f, 1f)).height(4.dp).background(BelvaLinColors.brandBlue))
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(title, color = if (highlighted) BelvaLinColors.textPrimary else BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Watched takes precedence over in progress, as with the badges.
        val stateLabel = when { watched -> "\u2713 Watched"; inProgress -> "In Progress"; else -> null }
        // Blank metadata is dropped before joining, so an in-progress card with "2019" reads "In
        // Progress  •  2019" and one with no metadata reads "In Progress".
        val line = listOfNotNull(stateLabel, metadata.takeIf { it.isNotBlank() }).joinToString("  \u2022  ")
        if (line.isNotBlank()) {
            Text(line, color = if (stateLabel != null) BelvaLinThemedColor(0xFF9BCBEA) else BelvaLinColors.textDim, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * A 23 dp square badge holding one character, such as a star, tick or play mark.
 */
@Composable
private fun IptvPosterBadge(text: String) {
    Box(
        modifier = Modifier
            .size(23.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinThemedColor(0xCC132432))
            .border(1.dp, BelvaLinThemedColor(0xA07FB7DA), RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun IptvCatalogueMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Messages starting with "No " are split into a title (up to the first period) and a body.
        val isEmpty = text.startsWith("No ", ignoreCase = true)
        // Example: "No movies are available in this view." gives title "No movies are available in
        // this view" and an empty body, because nothing follows the period; "Type at least 2
        // characters…" gives title "Information" with the whole text as the body.
        BelvaLinContentStateMessage(
            title = if (isEmpty) text.substringBefore('.') else "Information",
            message = if (isEmpty) text.substringAfter('.', "").trim() else text,
            kind = if (isEmpty) BelvaLinContentStateKind.EMPTY else BelvaLinContentStateKind.INFO,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        )
    }
}

// Movies screen body: category sidebar, catalogue controls and movie grid,
// or the detail pane of the opened movie.
@Composable
private fun IptvMoviesScreenContent(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    searchResults: MutableState<List<XtreamMovie>>,
    searchLoading: MutableState<Boolean>,
    selectedMovie: MutableState<XtreamMovie?>,
    search: MutableState<String>,
    sort: MutableState<IptvCatalogueSort>,
    filter: MutableState<IptvCatalogueFilter>,
    scope: CoroutineScope,
) {
    val session = state.iptvSession
    if (session == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    // An opened movie replaces the whole catalogue view and returns early; both the back handler
    // and the pane's Back button clear the selection.
    selectedMovie.value?.let { movie ->
        BelvaLinBackHandler(state) { selectedMovie.value = null }
        IptvMovieDetailsPane(
            state = state,
            session = session,
            movie = movie,
            onClose = { selectedMovie.value = null },
        )
        return
    }
    val categories = state.movieCategoriesForDisplay
    val selectedCategory = categories.firstOrNull { it.id == state.selectedMovieCategoryId }
    val query = search.value.trim()
    // Trimming comes first, so " a " counts as one character and does not search.
    val searchActive = query.length >= 2
    // Keyed on the account and query: each new query cancels the running search before it writes
    // results.
    LaunchedEffect(session.serverUrl, session.username, query) {
        searchMovies(searchActive, state, searchResults, searchLoading, query)
    }
    // When playback progress changes while the continue-watching category is selected, that
    // category is loaded again.
    LaunchedEffect(state.playbackProgressRevision, state.selectedMovieCategoryId) {
        selectContinueWatchingMovies(state)
    }
    // Progress for every movie, read again only when the account or the progress revision changes.
    val progressById = remember(session.serverUrl, session.username, state.playbackProgressRevision) { state.allMovieProgress() }
    // The watched and in-progress id sets are derived from the same progress map, so they change
    // together.
    val watchedIds = remember(progressById) { progressById.values.filter { it.watched }.mapTo(LinkedHashSet()) { it.itemId } }
    val inProgressIds = remember(progressById) { progressById.values.filter { it.resumable }.mapTo(LinkedHashSet()) { it.itemId } }
    // An active search replaces the category's movies as the source for sorting and filtering.
    val sourceItems = if (searchActive) searchResults.value else state.movies
    // The revision is a key as well, so favourite and watched filters are worked out again after
    // progress changes.
    val visibleMovies = remember(
        sourceItems,
        sort.value,
        filter.value,
        state.favouriteMovieIds,
        inProgressIds,
        watchedIds,
        state.playbackProgressRevision,
    ) {
        applyMovieCatalogueTools(
            items = sourceItems,
            sort = sort.value,
            filter = filter.value,
            favouriteIds = state.favouriteMovieIds,
            inProgressIds = inProgressIds,
            watchedIds = watchedIds,
        )
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IptvCategorySidebar(
            title = "CATEGORIES",
            count = categories.size.toString(),
            categories = categories,
            selectedId = state.selectedMovieCategoryId,
            onSelect = { category ->
                scope.launch {
                    search.value = ""
                    state.selectMovieCategory(category.id)
                }
            },
            modifier = Modifier.width(220.dp).fillMaxHeight(),
        )
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(
                        text = when {
                            searchActive -> "Search Movies"
                            selectedCategory != null -> selectedCategory.name
                            else -> "Movies"
                        },
                        color = BelvaLinColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (searchActive) {
                            "${searchResults.value.size} results across ${formatCount(state.iptvContentStatus?.movieCount)} movies"
                        } else {
                            "${state.movies.size} in category • ${formatCount(state.iptvContentStatus?.movieCount)} movies total"
                        },
                        color = BelvaLinColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IptvCatalogueSortControl(sort.value) { sort.value = it }
                    IptvCatalogueFilterControl(filter.value) { filter.value = it }
                    IptvSearchField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        placeholder = "Search movies…",
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // The order of these checks matters: a one-letter query shows the hint even when
            // movies are loaded, an active search shows its spinner, and the initial loading panel
            // appears only while the category has no movies yet.
            when {
                query.isNotBlank() && !searchActive -> IptvCatalogueMessage("Type at least 2 characters to search the full movie catalogue.")
                searchLoading.value -> IptvLoadingPanel("Searching Movies…")
                state.iptvLoading && state.movies.isEmpty() -> IptvLoadingPanel(state.iptvProgress ?: "Loading Movies…")
                // The empty message says whether the filter or the view itself left nothing to
                // show.
                visibleMovies.isEmpty() -> IptvCatalogueMessage(
                    if (filter.value == IptvCatalogueFilter.ALL) "No movies are available in this view."
                    else "No movies in this view match the selected filter."
                )
                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(142.dp),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys carry a prefix to keep them distinct from other keys in the grid.
                        items(visibleMovies, key = { "desktop-iptv-movie-${it.id}" }) { movie ->
                            val isFavourite = state.isMovieFavourite(movie.id)
                            // A null progress means the movie has no saved position, so its card
                            // shows no bar and no in-progress badge.
                            val progress = progressById[movie.id]
                            IptvMovieCard(
                                movie = movie,
                                progress = progress,
                                favourite = isFavourite,
                                watched = movie.id in watchedIds,
                                onClick = { selectedMovie.value = movie },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Clears the search text, then loads the chosen movie category in the background.
private fun onMovieCategorySelected(
    scope: CoroutineScope,
    search: MutableState<String>,
    state: BelvaLinDesktopState,
    category: XtreamCategory,
) {
    search.value = ""
    scope.launch { state.selectMovieCategory(category.id) }
}

// Callbacks and grid content used by the IPTV series screen.

// Clears the search and loads the chosen category in the background.
private fun onCategoryClick(scope: CoroutineScope, search: MutableState<String>, state: BelvaLinDesktopState, category: XtreamCategory) {
    iptvSeriesSearchChanged(search, "")
    scope.launch { loadSeriesCategory(state, category) }
}

/**
 * The three overloads differ in their second parameter, which also keeps their JVM signatures
 * apart since MutableState's type argument is erased.
 */
private fun onChange(sort: MutableState<IptvCatalogueSort>, value: IptvCatalogueSort) = iptvSeriesSortSelected(sort, value)

private fun onChange(filter: MutableState<IptvCatalogueFilter>, value: IptvCatalogueFilter) = iptvSeriesFilterSelected(filter, value)

private fun onChange(search: MutableState<String>, value: String) = iptvSeriesSearchChanged(search, value)

/**
 * Series id as the lazy grid key, so cards keep their state when the list is sorted or filtered.
 */
private fun key(show: XtreamSeries): Any = show.id

private fun iptvSeriesSearchChanged(search: MutableState<String>, value: String) { search.value = value }

private fun iptvSeriesSortSelected(sort: MutableState<IptvCatalogueSort>, value: IptvCatalogueSort) { sort.value = value }

private fun iptvSeriesFilterSelected(filter: MutableState<IptvCatalogueFilter>, value: IptvCatalogueFilter) { filter.value = value }

// Selects the category by id.
private suspend fun loadSeriesCategory(state: BelvaLinDesktopState, category: XtreamCategory) {
    state.selectSeriesCategory(category.id)
}

private fun LazyGridScope.iptvSeriesGrid(
    visibleSeries: List<XtreamSeries>,
    state: BelvaLinDesktopState,
    watchedSeriesIds: Set<String>,
    inProgressSeriesIds: Set<String>,
    selectedSeries: MutableState<XtreamSeries?>,
) {
    // Items are given by count; both the key and the content look the series up by index in the
    // same list.
    items(visibleSeries.size, key = { index -> key(visibleSeries[index]) }, itemContent = iptvSeriesItem(visibleSeries, state, watchedSeriesIds, inProgressSeriesIds, selectedSeries))
}

/**
 * Body of the series screen: asks for a connection when there is no session, shows the details
 * pane of an opened series, or else the category sidebar with the search, sort/filter controls
 * and the grid of series.
 */
@Composable
private fun IptvSeriesScreenContent(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    searchResults: MutableState<List<XtreamSeries>>,
    searchLoading: MutableState<Boolean>,
    selectedSeries: MutableState<XtreamSeries?>,
    search: MutableState<String>,
    sort: MutableState<IptvCatalogueSort>,
    filter: MutableState<IptvCatalogueFilter>,
    scope: CoroutineScope
) {
    val session = state.iptvSession
    if (session == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    // An opened series replaces the catalogue view, as on the Movies screen.
    val openedSeries = selectedSeries.value
    if (openedSeries != null) {
        BelvaLinBackHandler(state) { selectedSeries.value = null }
        IptvSeriesDetailsPane(state, session, openedSeries) { selectedSeries.value = null }
        return
    }
    val categories = state.seriesCategoriesForDisplay
    val selectedCategory = categories.firstOrNull { category -> category.id == state.selectedSeriesCategoryId }
    val query = search.value.trim()
    // The full catalogue is only searched once the query has at least two characters.
    val searchActive = query.length >= 2
    // Unlike movies, the series search is delegated to the state; a new query cancels the running
    // search.
    LaunchedEffect(session.serverUrl, session.username, query) {
        if (!searchActive) {
            searchResults.value = emptyList()
            searchLoading.value = false
            return@LaunchedEffect
        }
        searchLoading.value = true
        searchResults.value = state.searchSeries(query)
        searchLoading.value = false
    }
    // Both id sets are read again only when the progress revision or the account changes.
    val watchedSeriesIds = remember(state.playbackProgressRevision, session.serverUrl, session.username) {
        state.watchedSeriesIds()
    }
    val inProgressSeriesIds = remember(state.playbackProgressRevision, session.serverUrl, session.username) {
        state.seriesInProgressIds()
    }
    val sourceItems = if (searchActive) searchResults.value else state.series
    val visibleSeries = remember(
        sourceItems,
        sort.value,
        filter.value,
        state.favouriteSeriesIds,
        inProgressSeriesIds,
        watchedSeriesIds,
        state.playbackProgressRevision
    ) {
        applySeriesCatalogueTools(sourceItems, sort.value, filter.value, state.favouriteSeriesIds, inProgressSeriesIds, watchedSeriesIds)
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        IptvCategorySidebar(
            "CATEGORIES",
            categories.size.toString(),
            categories,
            state.selectedSeriesCategoryId,
            { category -> onCategoryClick(scope, search, state, category) },
            Modifier.width(220.dp).fillMaxHeight()
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(
                        text = if (searchActive) "Search Series" else selectedCategory?.name ?: "Series",
                        color = BelvaLinColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    val summary = if (searchActive) {
                        "${searchResults.value.size} results across ${formatCount(state.iptvContentStatus?.seriesCount)} series"
                    } else {
                        "${state.series.size} in category • ${formatCount(state.iptvContentStatus?.seriesCount)} series total"
                    }
                    Text(
                        text = summary,
                        color = BelvaLinColors.textMuted,
                        fontSize = 10.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IptvCatalogueSortControl(sort.value, { sort.value = it })
                    IptvCatalogueFilterControl(filter.value, { filter.value = it })
                    IptvSearchField(search.value, { search.value = it }, "Search series…")
                }
            }
            Spacer(Modifier.height(14.dp))
            // The hint for a too-short query comes first, so a single character never shows the
            // catalogue or a spinner.
            if (search.value.isNotBlank() && !searchActive) {
                IptvCatalogueMessage("Type at least 2 characters to search the full series catalogue.")
            } else if (searchLoading.value) {
                IptvLoadingPanel("Searching Series…")
            } else if (state.iptvLoading && state.series.isEmpty()) {
                IptvLoadingPanel(state.iptvProgress ?: "Loading Series…")
            } else if (visibleSeries.isEmpty()) {
                IptvCatalogueMessage(
                    if (filter.value == IptvCatalogueFilter.ALL) "No series are available in this view." else "No series in this view match the selected filter."
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(142.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    iptvSeriesGrid(visibleSeries, state, watchedSeriesIds, inProgressSeriesIds, selectedSeries)
                }
            }
        }
    }
}

/**
 * Searches the state's full movie list in memory: substring matches ignoring case, with names that
 * start with the query first and then alphabetical by lowercase name. Example: "war" over "Star
 * Wars", "Warcraft" and "War Horse" gives "War Horse", "Warcraft", "Star Wars", because a space
 * sorts before "c".
 */
internal suspend fun searchMovies(
    searchActive: Boolean,
    state: BelvaLinDesktopState,
    searchResults: MutableState<List<XtreamMovie>>,
    searchLoading: MutableState<Boolean>,
    query: String,
) {
    // An inactive search clears both the results and the spinner, so leftovers from a longer query
    // disappear.
    if (!searchActive) {
        searchResults.value = emptyList()
        searchLoading.value = false
        return
    }
    // The spinner is set before the full list is read and cleared after the results are written.
    searchLoading.value = true
    val matches = state.allMovies()
        .asSequence()
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith(
            compareBy<XtreamMovie> { movie -> !movie.name.startsWith(query, ignoreCase = true) }
                .thenBy { movie -> movie.name.lowercase() },
        )
        .toList()
    searchResults.value = matches
    searchLoading.value = false
}

// Reloads the continue-watching category when it is the one currently selected
private suspend fun selectContinueWatchingMovies(
    state: BelvaLinDesktopState,
) {
    // Selecting the same continue-watching category again makes the state rebuild that list after
    // progress changes; any other category is left alone.
    if (state.selectedMovieCategoryId == "__belvalin_continue_watching_movies__") {
        state.selectMovieCategory("__belvalin_continue_watching_movies__")
    }
}

// Grid cell content for one series, looked up by index in the given list.
private fun iptvSeriesItem(
    items: List<XtreamSeries>,
    state: BelvaLinDesktopState,
    watchedSeriesIds: Set<String>,
    inProgressSeriesIds: Set<String>,
    selectedSeries: MutableState<XtreamSeries?>,
): @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
    val show = items[index]
    IptvSeriesCard(
        show,
        show.id in state.favouriteSeriesIds,
        show.id in watchedSeriesIds,
        show.id in inProgressSeriesIds,
        remember(show) { { selectedSeries.value = show } },
    )
}

/**
 * One movie in full: backdrop, poster, title and what the provider tells of it (plot, genre, year,
 * rating, duration, director, cast), with Play or Resume, favourite and watched actions.
 */
@Composable
private fun IptvMovieDetailsPane(
    state: BelvaLinDesktopState,
    session: XtreamSession,
    movie: XtreamMovie,
    onClose: () -> Unit,
) {
    // Scope for the favourite toggle, a suspend call.
    val scope = rememberCoroutineScope()
    // The message from the last action, reset when another movie is shown.
    val actionMessage = remember(movie.id) { mutableStateOf<String?>(null) }
    // Starts as null and is fetched again when the session or movie id changes; a failed fetch
    // leaves null, so the fields below fall back to the list entry.
    val details by produceState<XtreamMovieDetails?>(null, session, movie.id) {
        value = XtreamClient.getMovieDetails(session, movie).getOrNull()
    }
    // Read again when the progress revision changes, so the Resume label follows saved positions.
    val progress = remember(movie.id, state.playbackProgressRevision) { state.movieProgress(movie.id) }
    val favourite = state.isMovieFavourite(movie.id)
    // The duration comes only from the fetched details, so it is null until they arrive and is
    // passed to playMovie as such.
    val duration = details?.duration
    IptvMediaDetails(
        title = details?.name ?: movie.name,
        posterUrl = details?.posterUrl ?: movie.posterUrl,
        backdropUrl = details?.backdropUrl,
        facts = listOfNotNull(details?.genre, details?.releaseDate ?: movie.year, (details?.rating ?: movie.rating)?.let { "★ $it" }, duration),
        plot = details?.plot,
        credits = listOfNotNull(details?.director?.let { "Director: $it" }, details?.cast?.let { "Cast: $it" }),
        progressFraction = progress?.takeIf { it.resumable }?.fraction ?: 0f,
        actionMessage = actionMessage.value,
        onClose = onClose,
        actions = {
        if (progress?.resumable == true) {
            // Resume starts at the saved position, labelled through formatPlaybackPosition; 754
            // 000 ms reads "Resume 12:34".
            IptvPlaybackAction("▶  Resume ${formatPlaybackPosition(progress.positionMs)}") { state.playMovie(movie, progress.positionMs, duration) }
            IptvPlaybackAction("Play from start") { state.playMovie(movie, 0L, duration) }
        } else {
            IptvPlaybackAction("▶  Play") { state.playMovie(movie, 0L, duration) }
        }
        IptvPlaybackAction(if (favourite) "★  Favourite" else "☆  Favourite") {
            scope.launch {
                // This local name shadows the outer favourite; the toggle's result decides the
                // message.
                val favourite = state.toggleMovieFavourite(movie)
                actionMessage.value = if (favourite) "Added to Favourites" else "Removed from Favourites"
            }
        }
        IptvPlaybackAction(if (progress?.watched == true) "✓  Watched" else "Mark watched") { state.toggleMovieWatched(movie.id) }
        },
    )
}

/**
 * One series in full: its details, a button per season and the season's episodes, each with its
 * progress and a watched toggle. An episode plays with the season's episodes as its queue,
 * resuming where it was left.
 */
@Composable
private fun IptvSeriesDetailsPane(
    state: BelvaLinDesktopState,
    session: XtreamSession,
    series: XtreamSeries,
    onClose: () -> Unit,
) {
    // Scope for the favourite toggle.
    val scope = rememberCoroutineScope()
    val actionMessage = remember(series.id) { mutableStateOf<String?>(null) }
    // -1 means no season has been chosen, so the first season is used until a season button is
    // clicked.
    val selectedSeasonNumber = remember(series.id) { mutableStateOf(-1) }
    // Remembers the last played episode so its row stays highlighted; reset for another series.
    val selectedEpisodeId = remember(series.id) { mutableStateOf<String?>(null) }
    // Fetched again on session or series change; null until it arrives, which keeps the loading
    // panel up.
    val details by produceState<XtreamSeriesDetails?>(null, session, series.id) {
        value = XtreamClient.getSeriesDetails(session, series).getOrNull()
    }
    val seasons = details?.seasons.orEmpty()
    // Falls back to the first season when the chosen number is absent, for example -1 before any
    // click.
    val selectedSeason = seasons.firstOrNull { it.number == selectedSeasonNumber.value } ?: seasons.firstOrNull()
    val episodes = selectedSeason?.episodes.orEmpty()
    // Every episode of every season, as used by the watched sync and the series-wide watched
    // toggle.
    val allEpisodes = remember(seasons) { seasons.flatMap { it.episodes } }
    // Progress by episode id for this series, read again on each revision change.
    val progress = remember(series.id, state.playbackProgressRevision) { state.seriesProgress(series.id) }
    // Comes from the state's watched series ids, so the button label follows the sync effect
    // below.
    val seriesWatched = remember(series.id, state.playbackProgressRevision) { series.id in state.watchedSeriesIds() }
    // Watching the last episode through marks the series watched; unmarking one unmarks it.
    LaunchedEffect(series.id, allEpisodes, state.playbackProgressRevision) {
        state.syncSeriesWatchedState(series.id, allEpisodes)
    }
    val favourite = state.isSeriesFavourite(series.id)
    IptvMediaDetails(
        title = details?.name ?: series.name,
        posterUrl = details?.coverUrl ?: series.coverUrl,
        backdropUrl = details?.backdropUrl ?: series.backdropUrl,
        facts = listOfNotNull(details?.genre ?: series.genre, details?.releaseDate ?: series.releaseDate, (details?.rating ?: series.rating)?.let { "★ $it" }, details?.episodeRuntime?.let { "$it min" }),
        plot = details?.plot ?: series.plot,
        credits = listOfNotNull(details?.director?.let { "Director: $it" }, details?.cast?.let { "Cast: $it" }),
        progressFraction = 0f,
        actionMessage = actionMessage.value,
        onClose = onClose,
        actions = {
            IptvPlaybackAction(if (favourite) "★  Favourite" else "☆  Favourite") {
                scope.launch {
                    val favourite = state.toggleSeriesFavourite(series)
                    actionMessage.value = if (favourite) "Added to Favourites" else "Removed from Favourites"
                }
            }
            IptvPlaybackAction(if (seriesWatched) "✓  Watched" else "Mark series watched") { state.setSeriesWatched(series, allEpisodes, !seriesWatched) }
        },
    ) {
        when {
            // Details come first: while they are null there are no seasons to list.
            details == null -> IptvLoadingPanel("Loading episodes…")
            seasons.isEmpty() -> IptvCatalogueMessage("No episodes are listed for this series.")
            else -> Column(Modifier.fillMaxSize()) {
                val seasonContent = SeasonItemContent(seasons, selectedSeason, selectedSeasonNumber, selectedEpisodeId, actionMessage)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Seasons are keyed by number, so their buttons keep their state when the
                    // details are fetched again.
                    items(seasons.size, key = { seasons[it].number }) { index -> seasonContent(this, index) }
                }
                Spacer(Modifier.height(12.dp))
                val episodeContent = EpisodeListItemContent(
                    episodes,
                    progress,
                    selectedEpisodeId.value,
                    { episode ->
                        selectedEpisodeId.value = episode.id
                        // The selected season's episodes become the play queue; a resumable saved
                        // position is used as the start, otherwise 0.
                        state.playEpisode(series, episodes, episode, progress[episode.id]?.takeIf { it.resumable }?.positionMs ?: 0L)
                    },
                    { episode -> state.setEpisodeWatched(series, episode, progress[episode.id]?.watched != true) },
                )
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Episodes are keyed by id within the selected season.
                    items(episodes.size, key = { episodes[it].id }) { index -> episodeContent(this, index) }
                }
            }
        }
    }
}

// The layout both details panes share: backdrop behind, poster, title, facts, plot, credits and
// actions, then (for series) the seasons and episodes below.
@Composable
private fun IptvMediaDetails(
    title: String,
    posterUrl: String?,
    backdropUrl: String?,
    facts: List<String>,
    plot: String?,
    credits: List<String>,
    progressFraction: Float,
    actionMessage: String?,
    onClose: () -> Unit,
    actions: @Composable () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // Inside the panel's Box the backdrop, its gradient and the content column stack, so the text
    // is drawn over the top 260 dp of backdrop.
    IptvPanel(Modifier.fillMaxSize()) {
        backdropUrl?.let { RemoteArtwork(it, null, Modifier.fillMaxWidth().height(260.dp), ContentScale.Crop) }
        // The gradient is drawn even with no backdrop, shading the top of the panel all the same.
        Box(Modifier.fillMaxWidth().height(260.dp).background(Brush.verticalGradient(listOf(BelvaLinThemedColor(0x66101E29L), BelvaLinThemedColor(0xF0101E29L)))))
        Column(Modifier.fillMaxSize().padding(22.dp)) {
            Row {
                // 170 dp wide at a 0.68 aspect ratio makes the poster 250 dp tall.
                Box(Modifier.width(170.dp).aspectRatio(0.68f).clip(RoundedCornerShape(2.dp)).background(BelvaLinThemedColor(0x3035536AL))) {
                    RemoteArtwork(posterUrl, title, Modifier.fillMaxSize(), ContentScale.Crop)
                    // Like the cards, the fill is at least 2% wide when any progress is shown.
                    if (progressFraction > 0f) {
                        Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progressFraction.coerceIn(0.02f, 1f)).height(4.dp).background(BelvaLinColors.brandBlue))
                    }
                }
                Spacer(Modifier.width(22.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(title, Modifier.weight(1f), color = BelvaLinColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        IptvPlaybackAction("‹  Back", onClose)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Blank facts are dropped so no empty segment appears between the bullets.
                    Text(facts.filter { it.isNotBlank() }.joinToString("  •  "), color = BelvaLinColors.textMuted, fontSize = 11.sp)
                    Spacer(Modifier.height(10.dp))
                    // A null or blank plot shows the placeholder, cut to five lines.
                    Text(plot?.takeIf { it.isNotBlank() } ?: "No description available.", color = BelvaLinColors.textSecondary, fontSize = 12.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                    credits.forEach { line ->
                        Spacer(Modifier.height(4.dp))
                        Text(line, color = BelvaLinColors.textDim, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The caller's actions come first, followed by the last action's message,
                        // if any.
                        actions()
                        actionMessage?.let { Text(it, color = BelvaLinColors.textMuted, fontSize = 10.sp) }
                    }
                }
            }
            // Only the series pane passes content, which places the seasons and episodes below the
            // header.
            if (content != null) {
                Spacer(Modifier.height(18.dp))
                content()
            }
        }
    }
}

// A position in milliseconds as h:mm:ss, or m:ss under an hour.
private fun formatPlaybackPosition(positionMs: Long): String {
    // Examples: 754 000 ms gives 754 s, shown as "12:34"; 3 725 000 ms gives 3 725 s, shown as
    // "1:02:05". Remaining milliseconds are dropped.
    val seconds = positionMs / 1_000
    return if (seconds >= 3_600) "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)
}

// A season's button in the series details.
@Composable
internal fun DetailSeasonButton(season: XtreamSeason, selected: Boolean, onClick: () -> Unit) {
    // A blank season name falls back to "Season N"; the selected season gets a stronger fill, an
    // outline and bold text.
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(if (selected) BelvaLinThemedColor(0x795D8FAFL) else BelvaLinThemedColor(0x3035536AL))
            .border(1.dp, if (selected) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(season.name.ifBlank { "Season ${season.number}" }, color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

// An episode's row in the series details: number, title, plot, progress bar and watched toggle.
@Composable
internal fun DetailEpisodeRow(
    episode: XtreamEpisode,
    progress: BelvaLinIptvStateStore.PlaybackProgress?,
    selected: Boolean,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
) {
    // The selected row, the last one played, gets a tinted fill and an outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(if (selected) BelvaLinThemedColor(0x5635536A) else BelvaLinThemedColor(0x10162B3B))
            .border(if (selected) 1.dp else 0.dp, if (selected) BelvaLinColors.panelBorderStrong else Color.Transparent, RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("E${episode.episodeNumber}", Modifier.width(40.dp), color = BelvaLinColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(episode.title, color = BelvaLinColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Duration and plot are joined on one line, leaving out whichever is null.
            Text(listOfNotNull(episode.duration, episode.plot).joinToString("  •  "), color = BelvaLinColors.textDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The bar appears only for resumable progress and is at least 2% wide.
            if (progress?.resumable == true) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.fillMaxWidth().height(3.dp).background(BelvaLinThemedColor(0x334D6D84L))) {
                    Box(Modifier.fillMaxWidth(progress.fraction.coerceIn(0.02f, 1f)).fillMaxHeight().background(BelvaLinColors.brandBlue))
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Same labels as the movie pane's watched toggle, acting on this episode.
        IptvPlaybackAction(if (progress?.watched == true) "✓  Watched" else "Mark watched", onToggleWatched)
    }
}

/**
 * Search: a query over the IPTV catalogue (channels, movies and series, narrowed by the filter) or
 * the media server (narrowed by kind). Fewer than two characters searches nothing.
 */
@Composable
fun IptvSearchScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    // Scope for the live-stream clicks, which suspend while the category is selected.
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // Media Server is the starting source only when there is no IPTV session but a media server
    // session exists.
    val source = remember { mutableStateOf(if (state.iptvSession == null && state.mediaServerSession != null) SearchSource.MEDIA_SERVER else SearchSource.IPTV) }
    val filter = remember { mutableStateOf(SearchFilter.ALL) }
    val mediaFilter = remember { mutableStateOf(MediaServerSearchFilter.ALL) }
    // One result list per kind; the type filter is applied when they are shown, so changing it
    // does not search again.
    val streams = remember { mutableStateOf<List<XtreamStream>>(emptyList()) }
    val movies = remember { mutableStateOf<List<XtreamMovie>>(emptyList()) }
    val series = remember { mutableStateOf<List<XtreamSeries>>(emptyList()) }
    val mediaItems = remember { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val trimmed = query.value.trim()
    val searchActive = trimmed.length >= 2
    // A new query, source or session cancels the running search, including its pause, which is
    // what spreads searches out while typing.
    LaunchedEffect(trimmed, source.value, state.iptvSession, state.mediaServerSession) {
        // Every list is emptied first, so results for the last query never show against the new
        // one.
        streams.value = emptyList(); movies.value = emptyList(); series.value = emptyList(); mediaItems.value = emptyList()
        if (!searchActive) {
            loading.value = false
            return@LaunchedEffect
        }
        // A pause while typing, so each keystroke doesn't start a search of its own.
        kotlinx.coroutines.delay(300)
        loading.value = true
        // The IPTV search needs a session; without one the lists stay empty and the connect panel
        // shows.
        if (source.value == SearchSource.IPTV) {
            val session = state.iptvSession
            if (session != null) {
                // All live streams are fetched and matched like movies: substring ignoring case,
                // prefix matches first, then alphabetical; a failed fetch counts as no streams.
                streams.value = XtreamContentRepository.getAllLiveStreams(session).getOrElse { emptyList() }
                    .filter { it.name.contains(trimmed, ignoreCase = true) }
                    .sortedWith(compareBy<XtreamStream> { !it.name.startsWith(trimmed, ignoreCase = true) }.thenBy { it.name.lowercase() })
                series.value = state.searchSeries(trimmed)
                // The movie search writes into this screen's movie list and loading flag.
                searchMovies(true, state, movies, loading, trimmed)
            }
        } else {
            // A failed media server search counts as no results.
            mediaItems.value = state.searchMediaServer(trimmed).getOrElse { emptyList() }
        }
        loading.value = false
    }
    IptvScreenShell("Search", onBackHome) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IptvSearchField(query.value, { query.value = it }, "Search…")
            Spacer(Modifier.width(8.dp))
            // One chip per search source; the chosen one is highlighted.
            SearchSource.entries.forEach { option ->
                IptvSearchChip(if (option == SearchSource.IPTV) "IPTV" else "Media Server", source.value == option) { source.value = option }
            }
            Spacer(Modifier.width(16.dp))
            if (source.value == SearchSource.IPTV) {
                SearchFilter.entries.forEach { option -> IptvSearchChip(option.label, filter.value == option) { filter.value = option } }
            } else {
                MediaServerSearchFilter.entries.forEach { option -> IptvSearchChip(option.label, mediaFilter.value == option) { mediaFilter.value = option } }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The IPTV filter only hides result lists; all three are fetched whatever it is set to.
        val shownStreams = if (filter.value == SearchFilter.ALL || filter.value == SearchFilter.LIVE_TV) streams.value else emptyList()
        val shownMovies = if (filter.value == SearchFilter.ALL || filter.value == SearchFilter.MOVIES) movies.value else emptyList()
        val shownSeries = if (filter.value == SearchFilter.ALL || filter.value == SearchFilter.SERIES) series.value else emptyList()
        // Episodes and other media show only under ALL, since no other filter matches those kinds.
        val shownMedia = mediaItems.value.filter { item ->
            when (mediaFilter.value) {
                MediaServerSearchFilter.ALL -> true
                MediaServerSearchFilter.MOVIES -> item.kind == MediaServerMediaKind.MOVIE
                MediaServerSearchFilter.SHOWS -> item.kind == MediaServerMediaKind.SERIES
                MediaServerSearchFilter.VIDEOS -> item.kind == MediaServerMediaKind.VIDEO
            }
        }
        // Connection is judged for the chosen source only.
        val connected = if (source.value == SearchSource.IPTV) state.iptvSession != null else state.mediaServerSession != null
        // Empty means empty after filtering, so a filter that hides every result gives the
        // no-results message.
        val nothing = if (source.value == SearchSource.IPTV) shownStreams.isEmpty() && shownMovies.isEmpty() && shownSeries.isEmpty() else shownMedia.isEmpty()
        // The spinner shows only while loading with nothing to show yet, so results already found
        // appear while the rest are searched.
        when {
            !connected && source.value == SearchSource.IPTV -> IptvConnectRequired(onNavigate)
            !connected -> IptvCatalogueMessage("No media server is connected. Connect Jellyfin, Emby or Plex from Accounts.")
            !searchActive -> IptvCatalogueMessage("Type at least 2 characters to search.")
            loading.value && nothing -> IptvLoadingPanel("Searching…")
            nothing -> IptvCatalogueMessage("No results. Try another search.")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A channel click selects its category, starts it and moves to Live TV.
                items(shownStreams, key = { "live-${it.id}" }) { stream ->
                    ExperienceSearchResultCard(stream.name, "Live TV", stream.iconUrl, true) { scope.liveStreamClick(state, stream, onNavigate) }
                }
                items(shownMovies, key = { "movie-${it.id}" }) { value ->
                    ExperienceSearchResultCard(
                        value.name,
                        "Movie",
                        value.posterUrl,
                        false,
                        remember<() -> Unit>(state, value, onNavigate) {
                            {
                                // The request is stored before navigating; the Movies screen opens
                                // it from requestedMovie and then clears the request.
                                state.requestMovie(value)
                                onNavigate(BelvaLinSection.MOVIES)
                            }
                        },
                    )
                }
                items(shownSeries, key = { "series-${it.id}" }) { value ->
                    ExperienceSearchResultCard(
                        value.name,
                        "Series",
                        value.coverUrl,
                        false,
                        remember<() -> Unit>(state, value, onNavigate) {
                            {
                                // The same hand-over as movies, through requestedSeries and the
                                // Series screen.
                                state.requestSeries(value)
                                onNavigate(BelvaLinSection.SERIES)
                            }
                        },
                    )
                }
                items(shownMedia, key = { "media-${it.id}" }) { item ->
                    val type =
                        when (item.kind) {
                            // The when covers every media kind, so each result gets a type label
                            // such as "Movie  •  2019".
                            MediaServerMediaKind.MOVIE -> "Movie"
                            MediaServerMediaKind.SERIES -> "Show"
                            MediaServerMediaKind.VIDEO -> "Video"
                            MediaServerMediaKind.EPISODE -> "Episode"
                            MediaServerMediaKind.OTHER -> "Media"
                        }
                    ExperienceSearchResultCard(
                        item.name,
                        listOfNotNull(type, item.productionYear?.toString()).joinToString("  •  "),
                        state.mediaServerImageUrl(item.id, "Primary", item.primaryImageTag, 600),
                        false,
                        {
                            // The Media Server screen opens the handed-over item in its details.
                            state.selectedMediaServerItem.value = item
                            onNavigate(BelvaLinSection.MEDIA_SERVERS)
                        },
                    )
                }
            }
        }
    }
}

private fun CoroutineScope.liveStreamClick(state: BelvaLinDesktopState, stream: XtreamStream, onNavigate: (BelvaLinSection) -> Unit) {
    // The steps run in order in one coroutine: the category is selected and awaited first, so the
    // stream's category is selected before it starts playing, then Live TV opens.
    launch {
        // A blank category id skips the selection and keeps whatever category was selected.
        if (stream.categoryId.isNotBlank()) state.selectIptvCategory(stream.categoryId)
        state.playLive(stream, true)
        onNavigate(BelvaLinSection.LIVE_TV)
    }
}

// A small toggle for the search's source and filter.
@Composable
private fun IptvSearchChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Chips match the search field's height and colours: selected chips get the stronger fill,
    // border and text.
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(if (selected) BelvaLinThemedColor(0x4F355F7AL) else BelvaLinThemedColor(0x2635536AL))
            .border(1.dp, if (selected) BelvaLinThemedColor(0x8C7FB7DAL) else BelvaLinThemedColor(0x4F7394ADL), RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) BelvaLinColors.textPrimary else BelvaLinColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A search result: artwork (a channel logo fitted on a wide tile, or a poster), title and subtitle.
 */
@Composable
private fun ExperienceSearchResultCard(title: String, subtitle: String, imageUrl: String?, liveTile: Boolean, onClick: () -> Unit) {
    // Hover alone highlights the card, with a 2 dp bright border and a brighter title.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Column(Modifier.hoverable(interactionSource).clickable(onClick = onClick)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (liveTile) 16f / 9f else 0.68f)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x3035536AL))
                .border(if (hovered) 2.dp else 0.dp, if (hovered) BelvaLinColors.brandBlueBright else Color.Transparent, RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.Center,
        ) {
            RemoteArtwork(
                imageUrl,
                title,
                if (liveTile) Modifier.fillMaxSize().padding(16.dp) else Modifier.fillMaxSize(),
                if (liveTile) ContentScale.Fit else ContentScale.Crop,
                if (liveTile) "TV" else title.take(1),
            )
        }
        Spacer(Modifier.height(7.dp))
        Text(title, color = if (hovered) BelvaLinColors.textPrimary else BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = BelvaLinColors.textDim, fontSize = 9.sp, maxLines = 1)
    }
}
