/*
 * Plays four live channels side by side, with a fifth player for previewing. The screen composable
 * owns all the state: the tile streams, the chosen tile, the category, the search text, the loaded
 * channels with their guide, and the preview stream. It hands these to the picker and the tiles as
 * MutableState so that both can change them. Choosing a category loads its channels and then its
 * guide. Clicking a row opens that channel in the preview engine, and Add opens it in whichever
 * tile was last clicked. Each engine draws into an AWT canvas hosted in a SwingPanel and is
 * attached once that canvas has a native peer.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Canvas
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.LiveStreamFormat
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.player.PlaybackRequest
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Sets the engine count (one more than this) and the grid layout, which draws MULTIVIEW_TILES / 2
 * rows of two tiles, so 4 gives a 2×2 grid.
 */
private const val MULTIVIEW_TILES = 4

/**
 * Several live channels at once: a grid of tiles, each playing through its own mpv on its own
 * canvas, beside a channel picker whose rows preview a channel or put it in the chosen tile.
 * Fullscreen shows the tiles alone; leaving the screen closes every engine.
 */
@Composable
fun MultiViewScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    val session = state.iptvSession
    // Without a session there is nothing to load, so only the connect prompt is shown and no
    // engines or effects are created.
    if (session == null) {
        IptvScreenShell("MultiView", onBackHome) { IptvConnectRequired(onNavigate) }
        return
    }
    // One engine a tile, and the last one for the picker's preview.
    val engines = remember { List(MULTIVIEW_TILES + 1) { WindowsMpvPlayerEngine() } }
    // Starts as four nulls, so each index is a tile number and an empty tile reads as null until a
    // channel is added to it.
    val tileStreams = remember { mutableStateListOf<XtreamStream?>(*arrayOfNulls(MULTIVIEW_TILES)) }
    val chosenTile = remember { mutableIntStateOf(0) }
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val searchText = remember { mutableStateOf("") }
    val channels = remember { mutableStateOf<List<XtreamStream>>(emptyList()) }
    val programmesByStreamId = remember { mutableStateOf<Map<String, List<XtreamEpgProgramme>>>(emptyMap()) }
    // Held in whole seconds to match the guide's epoch-second times, and refreshed by the loop
    // below.
    val nowEpochSeconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    val previewStream = remember { mutableStateOf<XtreamStream?>(null) }
    val fullscreen = state.multiViewWindowFullscreen

    // The result from MultiViewScreenEnginesDispose runs when the screen leaves composition, which
    // is where the engines are closed.
    DisposableEffect(engines) { MultiViewScreenEnginesDispose(state, engines) }
    DisposableEffect(state) {
        // Escape leaves fullscreen; outside it Escape is left to the app shell, which goes back.
        val dispatcher = KeyEventDispatcher { event ->
            val leave = event.id == KeyEvent.KEY_PRESSED && event.keyCode == KeyEvent.VK_ESCAPE &&
                state.multiViewWindowFullscreen
            if (leave) state.updateMultiViewWindowFullscreen(false)
            leave
        }
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher(dispatcher)
        // The dispatcher is registered with the global focus manager, so this dispose result must
        // remove it; otherwise it would outlive the screen.
        MultiViewScreenKeyDispatcherDispose(manager, dispatcher)
    }
    LaunchedEffect(Unit) {
        // Updates "now" every 30 seconds, so the programme shown on a row can lag a change by up
        // to that long.
        while (true) {
            nowEpochSeconds.longValue = System.currentTimeMillis() / 1_000
            delay(30_000)
        }
    }
    val categories = state.iptvCategories
    LaunchedEffect(categories) {
        // Only fills an empty selection, so a later change to the category list keeps the user's
        // choice; an empty list leaves it null and nothing loads.
        if (selectedCategoryId.value == null) selectedCategoryId.value = categories.firstOrNull()?.id
    }
    // A failed or cancelled load writes nothing, so a category switch never gets the old list.
    LaunchedEffect(session, selectedCategoryId.value) {
        // Changing the session or the category cancels the running load and starts a new one,
        // because both are keys of this effect.
        val categoryId = selectedCategoryId.value ?: return@LaunchedEffect
        // Cleared before loading so the old category's channels and guide don't stay on screen
        // while the new ones arrive.
        channels.value = emptyList()
        programmesByStreamId.value = emptyMap()
        val streams = XtreamContentRepository.getLiveStreams(session, categoryId).getOrNull() ?: return@LaunchedEffect
        channels.value = streams
        // onPartial shows guide entries as they arrive, and the final result then replaces them
        // with the full map; a failed guide load keeps whatever partial map was already shown.
        XtreamGuideRepository.loadCategory(
            session = session,
            categoryId = categoryId,
            streams = streams,
            onPartial = { programmesByStreamId.value = it.programmesByStreamId },
        ).getOrNull()?.let { programmesByStreamId.value = it.programmesByStreamId }
    }
    LaunchedEffect(previewStream.value) {
        // Re-picking the same stream leaves the key unchanged, so the preview isn't reopened;
        // setting the stream to null leaves the preview engine as it was.
        previewStream.value?.let { engines.last().open(multiViewRequest(state, session, it)) }
    }
    // The tile is read when the click happens, not when the lambda is built, so the lambda only
    // needs rebuilding for a new state or session and the rows' remembered actions stay valid.
    val onSelect: (XtreamStream) -> Unit = remember(state, session) {
        { stream ->
            val tile = chosenTile.intValue
            // Writing the list entry recomposes that tile's bar and the picker's highlighted rows,
            // since both read tileStreams.
            tileStreams[tile] = stream
            engines[tile].open(multiViewRequest(state, session, stream))
        }
    }

    // The tiles keep their place in the tree when fullscreen hides the rest, so their canvases and
    // mpv carry on.
    Column(Modifier.fillMaxSize().padding(if (fullscreen) 0.dp else 28.dp)) {
        if (!fullscreen) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("MultiView", color = BelvaLinColors.textPrimary, fontSize = 29.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                MultiViewButton("Fullscreen") { state.updateMultiViewWindowFullscreen(true) }
                Spacer(Modifier.width(10.dp))
                MultiViewButton("‹  Back to Home", onBackHome)
            }
            Spacer(Modifier.height(18.dp))
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(if (fullscreen) 0.dp else 16.dp)) {
            if (!fullscreen) {
                // The query is trimmed and matched case-insensitively anywhere in the name, so "
                // bbc " matches "BBC One"; a blank query shows every channel.
                val query = searchText.value.trim()
                MultiViewChannelPicker(
                    categories = categories,
                    channels = channels.value.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) },
                    selectedCategoryId = selectedCategoryId,
                    searchText = searchText,
                    selectedStreamIds = tileStreams.mapNotNull { it?.id }.toSet(),
                    onSelect = onSelect,
                    programmesByStreamId = programmesByStreamId,
                    nowEpochSeconds = nowEpochSeconds,
                    previewStream = previewStream,
                    previewEngine = engines.last(),
                    chosenTile = chosenTile.intValue,
                    modifier = Modifier.width(560.dp).fillMaxHeight(),
                )
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (row in 0 until MULTIVIEW_TILES / 2) {
                    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // key(index) ties each tile to its index, so its canvas and engine stay
                        // attached while the picker appears or disappears around it; row 0 draws
                        // tiles 0 and 1, row 1 tiles 2 and 3.
                        for (index in row * 2 until row * 2 + 2) key(index) {
                            MultiViewTile(index, engines[index], tileStreams[index], chosenTile, Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
            }
        }
    }
}

/**
 * The programme airing at the given time: the first whose start is at or before it and whose end
 * is after it, so a programme ending at that second is already over.
 */
internal fun currentProgramme(programmes: List<XtreamEpgProgramme>, nowEpochSeconds: Long): XtreamEpgProgramme? =
    programmes.firstOrNull { nowEpochSeconds in it.startEpochSeconds until it.endEpochSeconds }

/**
 * Builds the URL in the chosen format and the other format as a fallback. For example, with HLS
 * set, the primary URL is the HLS one and the alternate is the other kind. If both calls give the
 * same string, the fallback list is left empty, so the same URL is never retried.
 */
private fun multiViewRequest(state: BelvaLinDesktopState, session: XtreamSession, stream: XtreamStream): PlaybackRequest {
    // The user's stream format first, the other one as the fallback, as Live TV plays.
    val preferred = state.liveStreamFormat == LiveStreamFormat.HLS
    val primary = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = preferred)
    val alternate = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = !preferred)
    return PlaybackRequest(
        url = primary,
        title = stream.name,
        subtitle = "MultiView",
        isLive = true,
        startupTimeoutMs = 12_000L,
        fallbackUrls = listOf(alternate).filterNot { it == primary },
    )
}

/**
 * One tile: a bar with its number and channel, which chooses the tile for the next pick, over the
 * video.
 */
@Composable
private fun MultiViewTile(
    index: Int,
    engine: WindowsMpvPlayerEngine,
    stream: XtreamStream?,
    chosenTile: MutableIntState,
    modifier: Modifier,
) {
    val chosen = chosenTile.intValue == index
    // Only loading and error get a label; the engine's own message is preferred for errors. Any
    // other status leaves the bar blank.
    val status = when (engine.state.status) {
        PlayerStatus.LOADING -> "Loading…"
        PlayerStatus.ERROR -> engine.state.error ?: "Playback error"
        else -> ""
    }
    // The chosen tile gets the brand-coloured border, the same highlight its bar uses below.
    Column(modifier.border(1.dp, if (chosen) BelvaLinColors.brandBlue else BelvaLinColors.panelBorder)) {
        Row(
            Modifier.fillMaxWidth().height(26.dp)
                .background(if (chosen) BelvaLinThemedColor(0x4A547B98L) else BelvaLinThemedColor(0x2635536AL))
                .clickable { chosenTile.intValue = index }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shown from 1, while chosenTile and the lists stay 0-based.
            Text("${index + 1}", color = BelvaLinColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(
                stream?.name ?: "Empty • choose a channel",
                modifier = Modifier.weight(1f),
                color = if (stream != null) BelvaLinColors.textPrimary else BelvaLinColors.textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(status, color = BelvaLinColors.textMuted, fontSize = 10.sp, maxLines = 1)
        }
        MultiViewVideoSurface(engine, Modifier.fillMaxWidth().weight(1f))
    }
}

/**
 * Remembered per engine, so recomposition reuses one canvas. When the surface leaves composition,
 * as the preview does in fullscreen, the canvas is forgotten and the result from
 * MultiViewVideoSurfaceDispose runs. Coming back builds a new canvas, which attaches again in
 * addNotify.
 */
@Composable
private fun MultiViewVideoSurface(engine: WindowsMpvPlayerEngine, modifier: Modifier) {
    val canvas = remember(engine) {
        object : Canvas() {
            // mpv needs the canvas's native window, which exists from here on.
            override fun addNotify() {
                super.addNotify()
                engine.attachSurface(this)
            }
        }.apply { background = java.awt.Color.BLACK }
    }
    DisposableEffect(engine, canvas) { MultiViewVideoSurfaceDispose(engine, canvas) }
    // The factory always returns the remembered canvas, so the SwingPanel hosts the same component
    // the engine was attached to.
    SwingPanel(background = Color.Black, factory = { canvas }, modifier = modifier)
}

/**
 * Categories beside the channels of the chosen one; above the channels the preview and the channel
 * search, which a category switch clears.
 */
@Composable
private fun MultiViewChannelPicker(
    categories: List<XtreamCategory>,
    channels: List<XtreamStream>,
    selectedCategoryId: MutableState<String?>,
    searchText: MutableState<String>,
    selectedStreamIds: Set<String>,
    onSelect: (XtreamStream) -> Unit,
    programmesByStreamId: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowEpochSeconds: MutableLongState,
    previewStream: MutableState<XtreamStream?>,
    previewEngine: WindowsMpvPlayerEngine,
    chosenTile: Int,
    modifier: Modifier,
) {
    IptvPanel(modifier) {
        Row(Modifier.fillMaxSize().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LazyColumn(Modifier.width(180.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                items(categories, key = { it.id }) { category ->
                    val onClick = remember(selectedCategoryId, category) {
                        // Remembered per category and holder, so each row keeps one click action
                        // across recompositions; the action sets the category and clears the
                        // search, as a category switch should.
                        MultiViewCategorySelectAction(category, selectedCategoryId, searchText)
                    }
                    ExperienceListButton(category.name, category.id == selectedCategoryId.value, onClick)
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MultiViewVideoSurface(previewEngine, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Text(
                    previewStream.value?.name ?: "Click a channel to preview it • Add puts it in tile ${chosenTile + 1}",
                    color = BelvaLinColors.textMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = BelvaLinColors.textPrimary, fontSize = 11.sp),
                    placeholder = { Text("Search channels…", fontSize = 10.sp) },
                    singleLine = true,
                )
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Rows are keyed by stream id, but the number shown is the position in the
                    // filtered list, so numbers shift as the search narrows it.
                    itemsIndexed(channels, key = { _, stream -> stream.id }) { index, stream ->
                        val title = currentProgramme(
                            programmesByStreamId.value[stream.id].orEmpty(),
                            nowEpochSeconds.longValue,
                        )?.title
                        MultiViewChannelRow(
                            index + 1,
                            stream,
                            title,
                            stream.id in selectedStreamIds,
                            remember(stream) { MultiViewChannelPreviewAction(stream, previewStream) },
                            remember(onSelect, stream) { MultiViewChannelSelectAction(onSelect, stream) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A numbered channel row with its current programme; the row previews the channel and Add puts it
 * in the chosen tile. Channels already in a tile are highlighted.
 */
@Composable
private fun MultiViewChannelRow(
    number: Int,
    stream: XtreamStream,
    programmeTitle: String?,
    selected: Boolean,
    onPreview: () -> Unit,
    onSelect: () -> Unit,
) {
    // A channel already playing in any tile gets the highlight fill and a strong border; the other
    // rows get a faint fill and no border.
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(if (selected) BelvaLinThemedColor(0x4A547B98L) else BelvaLinThemedColor(0x10162B3BL))
            .border(if (selected) 1.dp else 0.dp, if (selected) BelvaLinColors.panelBorderStrong else Color.Transparent, RoundedCornerShape(2.dp))
            .clickable(onClick = onPreview)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$number", modifier = Modifier.width(26.dp), color = BelvaLinColors.textMuted, fontSize = 10.sp)
        RemoteArtwork(stream.iconUrl, stream.name, Modifier.size(30.dp).clip(RoundedCornerShape(2.dp)), ContentScale.Fit, "TV")
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(stream.name, color = BelvaLinColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty string keeps the second line in place, so rows without a guide entry keep
            // the same layout.
            Text(programmeTitle ?: "", color = BelvaLinColors.textMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        MultiViewButton("Add", onSelect)
    }
}

/**
 * The shared style for the header buttons and each row's Add button.
 */
@Composable
private fun MultiViewButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.height(30.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinThemedColor(0x3035536AL))
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
