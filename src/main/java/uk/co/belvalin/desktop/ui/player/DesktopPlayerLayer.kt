/*
 * Hosts the mpv video canvas and the playback controls for the current session, in either a
 * preview rectangle or the full player. DesktopPlayerLayer owns the shared control state (overlay
 * visibility, a reveal counter, the quick-list flag and selection, and a focus requester) and
 * hands it both to the controls in a ComposePanel and to a global AWT key dispatcher. Both paths
 * call revealOverlay, then the same action helpers, so a key and its button always do the same
 * thing. Effects tie the overlay window to the presentation, hide idle controls, refresh the live
 * guide per channel and chain autoplay.
 */
package uk.co.belvalin.desktop.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Canvas
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.DesktopPlaybackPresentation
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.PlayerTrackType
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * The video and its controls. Nothing shows without a playback session. mpv draws into an AWT
 * canvas, placed over the live preview area in PREVIEW and filling the window in PLAYER. In PLAYER
 * the controls sit in a ComposePanel that PlayerOverlayWindowController keeps above the canvas.
 */
@Composable
fun DesktopPlayerLayer(state: BelvaLinDesktopState) {
    // Returning before anything is remembered means the canvas, overlay and effects exist only
    // while a session plays; when the session ends they leave composition and their dispose steps
    // run.
    val session = state.playbackSession ?: return
    val engine = state.playerEngine
    val showPlayer = state.playbackPresentation == DesktopPlaybackPresentation.PLAYER
    val scope = rememberCoroutineScope()
    // A counter bumped on every reveal; its value serves only as an effect key that restarts the
    // hide timer.
    val overlayTrigger = remember { mutableIntStateOf(0) }
    val overlayVisible = remember { mutableStateOf(true) }
    val quickListOpen = remember { mutableStateOf(false) }
    // An index into state.liveStreams, used only while the quick list is open.
    val quickSelected = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Keyed on engine, so a new engine gets a new canvas, and the overlay controller, keyed on the
    // canvas, is rebuilt with it.
    val canvas = remember(engine) {
        object : Canvas() {
            // mpv needs the canvas's native window, which exists from here on.
            override fun addNotify() {
                super.addNotify()
                engine.attachSurface(this)
            }
        }.apply { background = java.awt.Color.BLACK }
    }
    // Created once; its content reads the shared state holders, so changing them recomposes the
    // controls inside the panel.
    val overlayPanel = remember {
        ComposePanel().apply {
            setContent { PlayerControls(state, scope, overlayTrigger, overlayVisible, quickListOpen, quickSelected, focusRequester) }
        }
    }
    val overlayController = remember(canvas) {
        // The callback reads playbackPresentation when it fires, not when it was built, so it
        // reveals the controls only while the player is showing.
        PlayerOverlayWindowController(canvas, overlayPanel) {
            revealOverlay(state.playbackPresentation == DesktopPlaybackPresentation.PLAYER, overlayTrigger, overlayVisible, focusRequester)
        }
    }
    // The dispose lambda captures this composition's engine and canvas, so a replaced canvas is
    // detached from the engine it was attached to.
    DisposableEffect(overlayController) {
        // The overlay controller is disposed first, then the engine detaches the canvas surface.
        onDispose {
            overlayController.dispose()
            engine.detachSurface(canvas)
        }
    }
    // Leaving the player closes the quick list, so it never reappears open on the next entry, and
    // hides the overlay window.
    LaunchedEffect(showPlayer) {
        if (!showPlayer) {
            quickListOpen.value = false
            overlayController.hide()
            return@LaunchedEffect
        }
        // The canvas joins the window when it is first laid out, and the overlay needs that window.
        while (SwingUtilities.getWindowAncestor(canvas) == null) delay(50)
        // Show comes before reveal, so the first reveal lands on an overlay that is already on
        // screen.
        overlayController.show()
        revealOverlay(true, overlayTrigger, overlayVisible, focusRequester)
    }
    // Every reveal restarts the wait, so the controls hide after 3.5 s without pointer or keys.
    LaunchedEffect(showPlayer, overlayTrigger.intValue) {
        if (showPlayer) {
            // Any reveal bumps the trigger and cancels this wait; a pointer move at 3.0 s pushes
            // the hide out to 6.5 s.
            delay(3_500)
            overlayVisible.value = false
        }
    }
    // Keyed on mediaId, so every channel switch fetches that channel's guide; other playback types
    // fetch nothing.
    LaunchedEffect(session.mediaId) {
        if (session.type == DesktopPlaybackType.LIVE_TV) state.refreshLivePlayerEpg(session.mediaId)
    }
    // The autoplay setting moves on to the next episode when one ends.
    LaunchedEffect(engine) {
        // snapshotFlow emits only when the status changes, so one ENDED leads to one playNext, and
        // the autoplay flag is read at that moment.
        snapshotFlow { engine.state.status }.collect { status ->
            if (status == PlayerStatus.ENDED && state.autoplayNextEpisode) playNext(state, scope)
        }
    }
    DisposableEffect(showPlayer) {
        // Registers nothing outside the player, so disposal has nothing to undo.
        if (!showPlayer) return@DisposableEffect onDispose { }
        val dispatcher = KeyEventDispatcher { event ->
            if (event.id != KeyEvent.KEY_PRESSED) return@KeyEventDispatcher false
            // Every press reveals the controls, even one that handlePlayerKey then declines.
            revealOverlay(true, overlayTrigger, overlayVisible, focusRequester)
            // A true result consumes the event, so the focused component never sees a key the
            // player used.
            handlePlayerKey(state, event.keyCode, quickListOpen, quickSelected)
        }
        // The dispatcher sits on the AWT focus manager, so it sees keys before whichever component
        // has focus, the mpv canvas included.
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher(dispatcher)
        // Unregisters the dispatcher so it receives no key events after disposal.
        onDispose { manager.removeKeyEventDispatcher(dispatcher) }
    }

    // The preview bounds are pixels: they are rounded for the offset and converted to dp for the
    // size, so a 640 px width at density 2 becomes 320 dp.
    val bounds = state.livePreviewBounds
    val density = LocalDensity.current
    // One SwingPanel in both presentations, so switching between them keeps the same canvas and
    // mpv carries on without a restart.
    val videoModifier = when {
        showPlayer -> Modifier.fillMaxSize()
        // With no preview area the panel stays in the tree at zero size, so the canvas and mpv
        // survive while hidden.
        bounds == null -> Modifier.size(0.dp)
        else -> with(density) {
            Modifier.offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                .size(bounds.width.toDp(), bounds.height.toDp())
        }
    }
    Box(Modifier.fillMaxSize()) {
        if (showPlayer) {
            // A focusable black backdrop gives revealOverlay's focus request a target inside
            // Compose, under the video panel.
            Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).focusable())
        }
        // The factory returns the remembered canvas, so recomposition never builds a new one.
        SwingPanel(factory = { canvas }, modifier = videoModifier)
    }
}

/**
 * Shows the controls and restarts their hide timer. Outside the player there is nothing to show.
 */
private fun revealOverlay(
    showPlayer: Boolean,
    overlayTrigger: MutableIntState,
    overlayVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    // Called from keys, pointer moves and the overlay controller; only the player presentation
    // shows controls.
    if (!showPlayer) return
    overlayVisible.value = true
    overlayTrigger.intValue += 1
    // requestFocus throws when its requester is not attached to a node, as before the backdrop is
    // composed; runCatching discards that.
    runCatching { focusRequester.requestFocus() }
}

/**
 * The player's keys. Returns true for a key it used, so nothing else acts on it; Escape is left to
 * this by the app shell.
 */
private fun handlePlayerKey(
    state: BelvaLinDesktopState,
    keyCode: Int,
    quickListOpen: MutableState<Boolean>,
    quickSelected: MutableIntState,
): Boolean {
    // Without a session the key goes unused, so it passes on to the rest of the app.
    val session = state.playbackSession ?: return false
    val engine = state.playerEngine
    val live = session.type == DesktopPlaybackType.LIVE_TV
    // While the quick list is open on live TV, arrows, Enter and Escape act on the list only; any
    // other key is declined.
    if (live && quickListOpen.value) {
        val channels = state.liveStreams
        when (keyCode) {
            // Up stops at the first row; at index 0 it stays 0.
            KeyEvent.VK_UP -> quickSelected.intValue = (quickSelected.intValue - 1).coerceAtLeast(0)
            // Down stops at the last row, 9 with ten channels. With no channels lastIndex is -1,
            // so Down sets -1 and Enter's getOrNull finds nothing to play.
            KeyEvent.VK_DOWN -> quickSelected.intValue = (quickSelected.intValue + 1).coerceAtMost(channels.lastIndex)
            KeyEvent.VK_ENTER -> channels.getOrNull(quickSelected.intValue)?.let { state.playLive(it, openPlayer = true) }
            KeyEvent.VK_ESCAPE -> quickListOpen.value = false
            else -> return false
        }
        return true
    }
    // Outside the list, live TV uses Up and Down for channels and Enter for the list; other
    // playback uses Left and Right to seek and Up and Down for volume.
    when (keyCode) {
        KeyEvent.VK_ESCAPE -> leavePlayer(state)
        KeyEvent.VK_SPACE -> togglePause(engine)
        // Left and Right are declined on live TV, so those keys reach the rest of the window.
        KeyEvent.VK_LEFT -> if (live) return false else engine.seekBy(-state.seekIntervalMs)
        KeyEvent.VK_RIGHT -> if (live) return false else engine.seekBy(state.seekIntervalMs)
        // Keys step volume by 0.05, half the on-screen buttons' 0.1, and pass the sum to setVolume
        // without clamping: 0.50 becomes 0.55.
        KeyEvent.VK_UP -> if (live) state.switchLiveChannel(-1) else engine.setVolume(engine.state.volume + 0.05f)
        KeyEvent.VK_DOWN -> if (live) state.switchLiveChannel(1) else engine.setVolume(engine.state.volume - 0.05f)
        KeyEvent.VK_ENTER -> if (live) openQuickList(state, quickListOpen, quickSelected) else return false
        KeyEvent.VK_F -> state.updatePlayerWindowFullscreen(!state.playerWindowFullscreen)
        else -> return false
    }
    return true
}

/**
 * Live TV goes back into its preview where the screen shows one; everything else leaves through
 * exitPlayerToUi.
 */
private fun leavePlayer(state: BelvaLinDesktopState) {
    // Both conditions are needed: returning to the preview requires a preview area on screen for
    // the canvas to move into.
    if (state.playbackSession?.type == DesktopPlaybackType.LIVE_TV && state.livePreviewBounds != null) {
        state.returnLiveToPreview()
    } else {
        state.exitPlayerToUi()
    }
}

private fun togglePause(engine: MediaPlayerEngine) {
    // Only PAUSED resumes; every other status, LOADING and ENDED included, calls pause.
    if (engine.state.status == PlayerStatus.PAUSED) engine.play() else engine.pause()
}

/**
 * The quick list opens on the playing channel.
 */
private fun openQuickList(state: BelvaLinDesktopState, quickListOpen: MutableState<Boolean>, quickSelected: MutableIntState) {
    // If the playing channel is not in liveStreams, indexOfFirst gives -1, which clamps to the
    // first row.
    quickSelected.intValue = state.liveStreams.indexOfFirst { it.id == state.playbackSession?.mediaId }.coerceAtLeast(0)
    // Toggles rather than opens, so a second Enter or Channels press closes the list, still
    // resetting the selection first.
    quickListOpen.value = !quickListOpen.value
}

private fun playNext(state: BelvaLinDesktopState, scope: CoroutineScope) {
    // The media-server step is a suspend call, so it runs in the composition's scope; other types
    // call playNextEpisode directly.
    if (state.playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER) scope.launch { playNextMediaServerEpisode(state) } else state.playNextEpisode()
}

/**
 * Only delegates to the state, so callers must run it from a coroutine.
 */
private suspend fun playNextMediaServerEpisode(state: BelvaLinDesktopState) {
    state.playNextMediaServerEpisode()
}

/**
 * The overlay's content inside the ComposePanel. A full-size pointer listener wraps everything, so
 * pointer activity anywhere on the panel reveals the controls. The controls render only in the
 * player, with a session, while overlayVisible is true; otherwise the panel is empty. The top band
 * holds title, status, notices, errors and the live guide, and the bottom band holds progress and
 * the button row.
 */
@Composable
private fun PlayerControls(
    state: BelvaLinDesktopState,
    scope: CoroutineScope,
    overlayTrigger: MutableIntState,
    overlayVisible: MutableState<Boolean>,
    quickListOpen: MutableState<Boolean>,
    quickSelected: MutableIntState,
    focusRequester: FocusRequester,
) {
    val showPlayer = state.playbackPresentation == DesktopPlaybackPresentation.PLAYER
    // Events are not consumed, so the controls under the pointer still receive them.
    val revealModifier = Modifier.fillMaxSize().pointerInput(showPlayer, overlayTrigger, overlayVisible, focusRequester) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only movement and presses reveal the overlay; releases, scrolls and enter or
                // exit events are ignored.
                if (event.type == PointerEventType.Move || event.type == PointerEventType.Press) {
                    revealOverlay(showPlayer, overlayTrigger, overlayVisible, focusRequester)
                }
            }
        }
    }
    Box(revealModifier) {
        val session = state.playbackSession
        // The early return sits inside the Box, so the pointer listener stays active and a move
        // over an empty panel brings the controls back.
        if (session == null || !showPlayer || !overlayVisible.value) return@Box
        val engine = state.playerEngine
        val player = engine.state
        val live = session.type == DesktopPlaybackType.LIVE_TV
        Column(
            Modifier.align(Alignment.TopStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(BelvaLinThemedColor(0xE60B1721), Color.Transparent)))
                .padding(start = 28.dp, top = 22.dp, end = 28.dp, bottom = 40.dp)
        ) {
            Text(session.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            session.subtitle?.let { Text(it, color = BelvaLinColors.textSecondary, fontSize = 12.sp, maxLines = 1) }
            Spacer(Modifier.height(6.dp))
            // The status line appears only for loading, buffering, paused or ended; normal
            // playback shows no status line.
            playerStatusText(player.status, player.buffering)?.let { Text(it, color = BelvaLinColors.brandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp) }
            player.notice?.let { Text(it, color = BelvaLinColors.textMuted, fontSize = 11.sp) }
            player.error?.let { Text(it, color = BelvaLinThemedColor(0xFFE4B6BB), fontSize = 11.sp, maxLines = 3) }
            if (live) {
                Spacer(Modifier.height(8.dp))
                LiveGuide(state.livePlayerEpg, state.livePlayerEpgLoading)
            }
        }
        // The list only opens through live keys or the Channels button, and the live check keeps
        // it hidden after a switch to other playback.
        if (live && quickListOpen.value) {
            QuickChannelList(state, quickSelected.intValue, Modifier.align(Alignment.CenterEnd).padding(end = 24.dp).width(320.dp).fillMaxHeight(0.72f))
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, BelvaLinThemedColor(0xE60B1721))))
                .padding(start = 28.dp, top = 40.dp, end = 28.dp, bottom = 22.dp)
        ) {
            // Live TV gets no progress bar or seek buttons, matching handlePlayerKey declining
            // Left and Right for it.
            if (!live) {
                PlayerProgress(player.positionMs, player.durationMs) { engine.seekTo(it) }
                Spacer(Modifier.height(10.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PlayerButton("‹ Back") { leavePlayer(state) }
                PlayerButton(if (player.status == PlayerStatus.PAUSED) "Play" else "Pause") { togglePause(engine) }
                if (!live) {
                    // Integer division for the label: 10 000 ms shows 10s and 2 500 ms shows 2s,
                    // while the seek itself uses the full interval.
                    val seconds = state.seekIntervalMs / 1000
                    PlayerButton("−${seconds}s") { engine.seekBy(-state.seekIntervalMs) }
                    PlayerButton("+${seconds}s") { engine.seekBy(state.seekIntervalMs) }
                }
                if (live) {
                    PlayerButton("CH ▲") { state.switchLiveChannel(-1) }
                    PlayerButton("CH ▼") { state.switchLiveChannel(1) }
                    state.previousLiveStream?.let { previous -> PlayerButton("↺ ${previous.name}") { state.returnToPreviousLiveChannel() } }
                    PlayerButton("Channels") { openQuickList(state, quickListOpen, quickSelected) }
                }
                // Next episode appears only for episode and media-server playback that has a
                // following item.
                val hasNext = when (session.type) {
                    DesktopPlaybackType.EPISODE -> session.nextEpisode != null
                    DesktopPlaybackType.MEDIA_SERVER -> session.nextMediaServerEpisode != null
                    else -> false
                }
                if (hasNext) PlayerButton("Next episode ›") { playNext(state, scope) }
                if (state.canActivateMediaServerFallback()) PlayerButton("Try server fallback") { state.activateMediaServerFallback() }
                Spacer(Modifier.weight(1f))
                val audio = player.tracks.filter { it.type == PlayerTrackType.AUDIO }
                if (audio.size > 1) {
                    // indexOfFirst gives -1 when no track is selected; the label then reads Auto
                    // and a click picks track 0, since (-1 + 1) % size is 0. Otherwise a click
                    // steps to the next track and wraps from the last to the first.
                    val current = audio.indexOfFirst { it.selected }
                    PlayerButton("Audio: ${audio.getOrNull(current)?.displayName ?: "Auto"}") { engine.selectAudioTrack(audio[(current + 1) % audio.size].id) }
                }
                // Subtitles cycle through every track and then off.
                val subtitles = listOf(null) + player.tracks.filter { it.type == PlayerTrackType.SUBTITLE }
                if (subtitles.size > 1) {
                    // Slot 0 is null, meaning off, and an unselected state clamps to it. With two
                    // subtitle tracks, clicks go Off, first, second, Off.
                    val current = subtitles.indexOfFirst { it?.selected == true }.coerceAtLeast(0)
                    PlayerButton("Subtitles: ${subtitles[current]?.displayName ?: "Off"}") { engine.selectSubtitleTrack(subtitles[(current + 1) % subtitles.size]?.id) }
                }
                // Buttons step by 0.1 and pass the sum unclamped, so 0.95 sends 1.05 to setVolume.
                PlayerButton("−") { engine.setVolume(player.volume - 0.1f) }
                // Volume is a fraction shown as a percentage: 0.55 reads 55%.
                Text("${(player.volume * 100).roundToInt()}%", color = BelvaLinColors.textSecondary, fontSize = 11.sp)
                PlayerButton("+") { engine.setVolume(player.volume + 0.1f) }
                // Each click moves to next() of the current display mode; the label is the current
                // mode's display name.
                PlayerButton(player.videoDisplayMode.displayName) { engine.setVideoDisplayMode(player.videoDisplayMode.next()) }
                PlayerButton(if (state.playerWindowFullscreen) "Window" else "Fullscreen") { state.updatePlayerWindowFullscreen(!state.playerWindowFullscreen) }
            }
        }
    }
}

/**
 * Branch order sets priority: LOADING wins over buffering, and buffering over PAUSED or ENDED.
 */
private fun playerStatusText(status: PlayerStatus, buffering: Boolean): String? = when {
    status == PlayerStatus.LOADING -> "LOADING…"
    buffering -> "BUFFERING…"
    status == PlayerStatus.PAUSED -> "PAUSED"
    status == PlayerStatus.ENDED -> "ENDED"
    else -> null
}

/**
 * HH:mm in the machine's time zone, so guide times follow the local clock.
 */
private val EPG_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * Now and next from the live guide; the programme airing now is the one whose half-open interval
 * holds the current time.
 */
@Composable
private fun LiveGuide(programmes: List<XtreamEpgProgramme>, loading: Boolean) {
    // Guide times are epoch seconds, so the clock is divided down to seconds before comparing; the
    // value is taken only when LiveGuide recomposes.
    val now = System.currentTimeMillis() / 1000
    val current = programmes.firstOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }
    // Next is the earliest programme starting at or after the current one's end, or after now when
    // nothing airs; with 20:00 to 21:00 airing, it is the first start at 21:00 or later.
    val next = programmes.filter { it.startEpochSeconds >= (current?.endEpochSeconds ?: now) }.minByOrNull { it.startEpochSeconds }
    when {
        // The loading text shows only when there is nothing to list, so guide entries already held
        // stay visible while a refresh loads.
        current == null && next == null ->
            Text(if (loading) "Loading guide…" else "No guide information", color = BelvaLinColors.textMuted, fontSize = 11.sp)
        else -> listOfNotNull(current?.let { "NOW" to it }, next?.let { "NEXT" to it }).forEach { (label, programme) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.width(40.dp), color = BelvaLinColors.brandBlue, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(EPG_TIME_FORMATTER.format(Instant.ofEpochSecond(programme.startEpochSeconds)), Modifier.width(44.dp), color = BelvaLinColors.textMuted, fontSize = 11.sp)
                Text(programme.title, color = BelvaLinColors.textPrimary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun QuickChannelList(state: BelvaLinDesktopState, selectedIndex: Int, modifier: Modifier) {
    val items = state.liveStreams
    val listState = rememberLazyListState()
    // Keeps about three rows above the selection in view; selection 10 scrolls row 7 to the top,
    // and the first three rows scroll to the top.
    LaunchedEffect(selectedIndex) { listState.animateScrollToItem((selectedIndex - 3).coerceAtLeast(0)) }
    LazyColumn(
        modifier.clip(RoundedCornerShape(5.dp)).background(BelvaLinThemedColor(0xF0132432)).padding(6.dp),
        state = listState,
    ) {
        // Keyed by channel id, so rows keep their identity when the channel list changes.
        itemsIndexed(items, key = { _, channel -> channel.id }) { index, channel ->
            // Highlighted when it is the selected row or the channel currently playing
            val active = index == selectedIndex || channel.id == state.playbackSession?.mediaId
            // Clip comes before background so the highlight has rounded corners, and clickable comes
            // before padding so the padded area also takes clicks.
            val itemModifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(3.dp))
                .background(if (active) BelvaLinThemedColor(0xFF355B78) else Color.Transparent)
                .clickable { state.playLive(channel, openPlayer = true) }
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
    }
}

/**
 * Position and duration around a bar; a click on the bar seeks there. Without a duration the bar
 * stays empty and takes no clicks.
 */
@Composable
private fun PlayerProgress(positionMs: Long, durationMs: Long, onSeek: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(formatPlayerTime(positionMs), color = BelvaLinColors.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.width(10.dp))
        // Clamped to 0..1, so a position past the duration draws a full bar and a zero duration
        // draws an empty one.
        val fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        Box(
            Modifier.weight(1f).height(14.dp).pointerInput(durationMs) {
                // Keyed on durationMs so the tap handler sees the current duration. The target is
                // the tap's share of the width times the duration: a tap at 300 px on a 600 px bar
                // of a 7 200 000 ms film seeks to 3 600 000 ms.
                detectTapGestures { offset -> if (durationMs > 0) onSeek((durationMs * (offset.x / size.width)).toLong()) }
            },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The track and the fill share the Box's start edge; the fill is drawn second, so it
            // covers the track.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(BelvaLinThemedColor(0x50344E62)))
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(RoundedCornerShape(2.dp)).background(BelvaLinColors.brandBlue))
        }
        Spacer(Modifier.width(10.dp))
        Text(formatPlayerTime(durationMs), color = BelvaLinColors.textMuted, fontSize = 11.sp)
    }
}

/**
 * 65 s shows "1:05" and an hour or more "1:00:05".
 */
private fun formatPlayerTime(ms: Long): String {
    // Negative times show as 0:00, and minutes are unpadded below an hour, so 5 s shows 0:05.
    val seconds = ms.coerceAtLeast(0L) / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * The rounded, single-line button used for every control in the bar; the whole padded box takes
 * the click.
 */
@Composable
private fun PlayerButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(4.dp)).background(BelvaLinThemedColor(0x99243D4F))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}
