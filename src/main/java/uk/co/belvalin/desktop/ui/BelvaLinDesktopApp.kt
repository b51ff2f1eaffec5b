/*
 * Hosts the desktop app's root Compose shell. It fits a scaled theme to the window, restores saved
 * accounts at startup, picks the opening section and routes Escape to back navigation.
 * BelvaLinDesktopApp keeps the selected section, a restoring flag and a one-shot suppression flag
 * in remembered MutableStates and hands those same state objects to suspend helpers run from
 * LaunchedEffects, so each helper reads current values. While restoring is true, a loading screen
 * shows, key presses are swallowed and the refresh, update and last-used helpers return early.
 * Once the startup helper clears the flag, the effects keyed on it restart and do their work.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlin.math.min
import kotlinx.coroutines.delay
import uk.co.belvalin.desktop.core.DesktopPlaybackPresentation
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.ui.player.DesktopPlayerLayer
import uk.co.belvalin.desktop.ui.screens.HomeScreen
import uk.co.belvalin.desktop.ui.screens.SectionScreen
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinDesktopTheme
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor
import uk.co.belvalin.desktop.ui.update.BelvaLinUpdateNotification

/**
 * Static local with no default; reading it outside the provider in BelvaLinDesktopApp throws.
 */
val LocalBelvaLinHostDensity: ProvidableCompositionLocal<Density> =
    staticCompositionLocalOf<Density> { error("BelvaLin host density is not available") }

/**
 * Builds the whole window: the theme is scaled to the window size, and the section screens, the
 * player layer and the update notice are stacked in one focusable Box.
 */
@Composable
fun BelvaLinDesktopApp(appState: BelvaLinDesktopState, onExitForUpdate: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Captured outside BelvaLinDesktopTheme so the player layer and LocalBelvaLinHostDensity
        // readers get the window's own density rather than the one used under the scaled theme.
        val hostDensity = LocalDensity.current
        // Tied to this composition and passed to SectionScreen, so account work launched there is
        // cancelled when the shell leaves composition.
        val accountOperationScope = rememberCoroutineScope()
        // ACCOUNTS is only a starting value; restoreAndSelectStartupSection overwrites it once
        // sessions are restored.
        val selectedSectionState = remember { mutableStateOf(BelvaLinSection.ACCOUNTS) }
        // Starts true so the first frame already shows the loading screen and the key dispatcher
        // swallows presses before the startup effect has run.
        val restoringAccountsState = remember { mutableStateOf(true) }
        // Set just before the startup section is assigned, so rememberSelectedSection does not
        // record that automatic choice as the last-used section.
        val suppressNextLastUsedRecordState = remember { mutableStateOf(false) }
        var selectedSection by selectedSectionState
        val restoringAccounts by restoringAccountsState
        val shellFocus = remember { FocusRequester() }
        // The dashboard and startup screen use a smaller logical canvas than the other sections.
        val dashboardSurfaceActive = restoringAccounts || selectedSection == BelvaLinSection.HOME
        val logicalWidth = if (dashboardSurfaceActive) 960f else 1440f
        val logicalHeight = if (dashboardSurfaceActive) 540f else 810f
        // Picks the tighter of the two axis ratios, so the whole logical canvas fits the window.
        // For example, a 1920x1080 dp window on HOME gives min(2.0, 2.0) = 2.0, but in another
        // section it gives min(1.333, 1.333) = 1.333. A 640x480 window outside HOME gives 0.444,
        // which is raised to the 0.8 floor.
        val scale =
            min(maxWidth.value / logicalWidth, maxHeight.value / logicalHeight).coerceIn(0.8f, 6f)
        CompositionLocalProvider(LocalBelvaLinHostDensity provides hostDensity) {
            BelvaLinDesktopTheme(appState.themePreference, appState.displayDensity, scale) {
                // The dispatcher is registered with AWT's KeyboardFocusManager, so it sees key
                // events before Compose does. Returning true consumes the event and false lets it
                // through. The effect removes and re-adds the dispatcher whenever its keys change.
                DisposableEffect(appState, selectedSection, restoringAccounts) {
                    // Swallows key presses while accounts restore and maps Escape to back navigation.
                    val dispatcher =
                        KeyEventDispatcher { event ->
                            when {
                                // Only KEY_PRESSED is consumed during restore; released and typed
                                // events still pass through.
                                restoringAccounts && event.id == KeyEvent.KEY_PRESSED -> true
                                event.id == KeyEvent.KEY_PRESSED &&
                                    event.keyCode == KeyEvent.VK_ESCAPE -> {
                                    // Order decides who owns Escape: the full player first, then
                                    // fullscreen MultiView, then appState's own back handling, and
                                    // only then section changes.
                                    when {
                                        // Returning false leaves Escape for the player to handle.
                                        appState.playbackSession != null &&
                                            appState.playbackPresentation ==
                                                DesktopPlaybackPresentation.PLAYER -> false
                                        // So does a fullscreen MultiView, which Escape takes out of fullscreen.
                                        appState.multiViewWindowFullscreen -> false
                                        // If appState reports that it handled the back step, the
                                        // event is consumed and no section change happens.
                                        appState.handleBackNavigation() -> true
                                        // With no IPTV or media-server session there is nowhere
                                        // else useful to go, so Escape is consumed and the
                                        // accounts screen stays.
                                        selectedSection == BelvaLinSection.ACCOUNTS &&
                                            appState.iptvSession == null &&
                                            appState.mediaServerSession == null -> true
                                        // Any other section falls back to HOME. On HOME itself,
                                        // Escape is passed on.
                                        selectedSection != BelvaLinSection.HOME -> {
                                            selectedSection = BelvaLinSection.HOME
                                            true
                                        }
                                        else -> false
                                    }
                                }
                                else -> false
                            }
                        }
                    // The manager is captured once, so onDispose removes the dispatcher from the
                    // same manager it was added to.
                    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    focusManager.addKeyEventDispatcher(dispatcher)
                    onDispose { focusManager.removeKeyEventDispatcher(dispatcher) }
                }

                // Keyed on Unit, so startup restore runs once each time this shell enters
                // composition.
                LaunchedEffect(Unit) {
                    restoreAndSelectStartupSection(
                        appState = appState,
                        restoringAccounts = restoringAccountsState,
                        suppressNextLastUsedRecord = suppressNextLastUsedRecordState,
                        selectedSection = selectedSectionState,
                    )
                }
                // Restarts when restore finishes or the IPTV session object changes. The helper
                // itself skips the refresh while restore is still running.
                LaunchedEffect(restoringAccounts, appState.iptvSession) {
                    refreshIptvAfterRestore(appState, restoringAccountsState)
                }
                LaunchedEffect(restoringAccounts, appState.mediaServerSession) {
                    refreshMediaServerAfterRestore(appState, restoringAccountsState)
                }
                // Keyed only on the restoring flag: the run during restore returns at once, and
                // the run started when the flag turns false begins the update loop. Leaving
                // composition cancels that loop.
                LaunchedEffect(restoringAccounts) {
                    checkForUpdatesPeriodically(appState, restoringAccountsState)
                }
                // Runs on every section change and also when restore ends. The second case lets
                // the suppression flag be consumed even if the startup section equals the initial
                // ACCOUNTS value.
                LaunchedEffect(selectedSection, restoringAccounts) {
                    rememberSelectedSection(
                        appState = appState,
                        restoringAccounts = restoringAccountsState,
                        suppressNextLastUsedRecord = suppressNextLastUsedRecordState,
                        selectedSection = selectedSectionState,
                    )
                }
                // Re-runs after a section change, a playback session change or the end of restore,
                // passing this effect's coroutine scope along.
                LaunchedEffect(selectedSection, appState.playbackSession, restoringAccounts) {
                    restoreShellFocus(this, restoringAccountsState, shellFocus)
                }

                if (restoringAccounts) {
                    DesktopStartupLoadingScreen()
                } else {
                    BelvaLinBackground {
                        // The Box takes focus through shellFocus so its onKeyEvent receives keys
                        // that reach Compose. A fresh BackKeyHandler is built for each event.
                        Box(
                            Modifier.fillMaxSize()
                                .focusRequester(shellFocus)
                                .focusable()
                                .onKeyEvent { event ->
                                    BackKeyHandler(appState, selectedSectionState)(event)
                                }
                        ) {
                            when (selectedSection) {
                                BelvaLinSection.HOME ->
                                    HomeScreen(appState) { selectedSection = it }
                                else ->
                                    SectionScreen(
                                        section = selectedSection,
                                        appState = appState,
                                        onNavigate = { selectedSection = it },
                                        onGoHome = {
                                            selectedSection = BelvaLinSection.HOME
                                        },
                                        accountOperationScope = accountOperationScope,
                                    )
                            }
                            // Drawn after the section screen, so it sits above it. It uses the
                            // window density instead of the theme-scaled one.
                            CompositionLocalProvider(LocalDensity provides hostDensity) {
                                DesktopPlayerLayer(appState)
                            }
                            // The update notice is hidden while the full player or a fullscreen
                            // MultiView covers the window.
                            if (
                                appState.playbackPresentation !=
                                    DesktopPlaybackPresentation.PLAYER &&
                                !appState.multiViewWindowFullscreen
                            ) {
                                Box(Modifier.align(Alignment.TopEnd).padding(18.dp)) {
                                    BelvaLinUpdateNotification(
                                        updateManager = appState.updateManager,
                                        onExitForUpdate = onExitForUpdate,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Paints a three-stop linear gradient, then two radial glows on top, and then draws the content
 * above everything.
 */
@Composable
private fun BelvaLinBackground(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        BelvaLinColors.backgroundLeft,
                        BelvaLinColors.backgroundMiddle,
                        BelvaLinColors.backgroundRight,
                    )
                )
            )
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Both glow radii scale with the longer side. On a 1000x600 canvas the radii are 660
            // and 740, centred at (270, 90) and (830, 516).
            val longestSide = maxOf(size.width, size.height)
            drawRect(
                brush =
                    Brush.radialGradient(
                        colors =
                            listOf(
                                BelvaLinThemedColor(0x4A5A9BD0),
                                BelvaLinThemedColor(0x263A6A92),
                                Color.Transparent,
                            ),
                        center = Offset(size.width * 0.27f, size.height * 0.15f),
                        radius = longestSide * 0.66f,
                    )
            )
            drawRect(
                brush =
                    Brush.radialGradient(
                        colors =
                            listOf(
                                BelvaLinThemedColor(0x2C396B92),
                                BelvaLinThemedColor(0x161D435E),
                                Color.Transparent,
                            ),
                        center = Offset(size.width * 0.83f, size.height * 0.86f),
                        radius = longestSide * 0.74f,
                    )
            )
        }
        content()
    }
}

/**
 * Restores both account kinds, then maps the startup preference to a section. The mapping falls
 * back to HOME when the session that destination needs is missing.
 */
internal suspend fun restoreAndSelectStartupSection(
    appState: BelvaLinDesktopState,
    restoringAccounts: MutableState<Boolean>,
    suppressNextLastUsedRecord: MutableState<Boolean>,
    selectedSection: MutableState<BelvaLinSection>,
) {
    // Setting the flag again covers a re-entry where it may already be false.
    restoringAccounts.value = true
    try {
        appState.restoreIptvSession()
        appState.restoreMediaServerSession()
        suppressNextLastUsedRecord.value = true
        selectedSection.value = when {
            // With no sessions at all, ACCOUNTS is chosen whatever the preference says.
            appState.iptvSession == null && appState.mediaServerSession == null -> BelvaLinSection.ACCOUNTS
            else -> when (appState.resolvedStartupDestination()) {
                // LAST_USED opens HOME here, as HOME does.
                BelvaLinStartupDestination.HOME, BelvaLinStartupDestination.LAST_USED -> BelvaLinSection.HOME
                // LIVE_TV opens the guide or the channel list according to the saved liveTvView.
                // For example, with an IPTV session and TV_GUIDE saved, the result is TV_GUIDE.
                BelvaLinStartupDestination.LIVE_TV -> when {
                    appState.iptvSession == null -> BelvaLinSection.HOME
                    appState.liveTvView == BelvaLinLiveTvView.TV_GUIDE -> BelvaLinSection.TV_GUIDE
                    else -> BelvaLinSection.LIVE_TV
                }
                BelvaLinStartupDestination.MOVIES -> if (appState.iptvSession == null) BelvaLinSection.HOME else BelvaLinSection.MOVIES
                BelvaLinStartupDestination.SERIES -> if (appState.iptvSession == null) BelvaLinSection.HOME else BelvaLinSection.SERIES
                BelvaLinStartupDestination.MEDIA_SERVER -> if (appState.mediaServerSession == null) BelvaLinSection.HOME else BelvaLinSection.MEDIA_SERVERS
            }
        }
    } finally {
        restoringAccounts.value = false
    }
}

private suspend fun refreshIptvAfterRestore(
    appState: BelvaLinDesktopState,
    restoringAccounts: MutableState<Boolean>,
) {
    // Skipped while restoring; the caller's LaunchedEffect restarts when the flag or the session
    // changes.
    if (!restoringAccounts.value && appState.iptvSession != null) {
        appState.refreshIptvIfNeededAfterRestore()
    }
}

private suspend fun refreshMediaServerAfterRestore(
    appState: BelvaLinDesktopState,
    restoringAccounts: MutableState<Boolean>,
) {
    if (!restoringAccounts.value && appState.mediaServerSession != null) {
        appState.refreshMediaServerOverview()
    }
}

private suspend fun checkForUpdatesPeriodically(
    appState: BelvaLinDesktopState,
    restoringAccounts: MutableState<Boolean>,
) {
    if (restoringAccounts.value) {
        return
    }
    // Waits 3.5 s after restore ends before the first check. Each later check waits 21,600,000 ms.
    delay(3_500)
    while (true) {
        appState.updateManager.checkForUpdates(false)
        // Check again every six hours.
        delay(6 * 60 * 60 * 1000L)
    }
}

/**
 * Records each user-chosen section and stops live playback when the user moves away from the
 * live-related sections.
 */
private suspend fun rememberSelectedSection(
    appState: BelvaLinDesktopState,
    restoringAccounts: MutableState<Boolean>,
    suppressNextLastUsedRecord: MutableState<Boolean>,
    selectedSection: MutableState<BelvaLinSection>,
) {
    // The restoring check comes before the suppression check, so a run during restore leaves the
    // flag set for the first run afterwards.
    if (restoringAccounts.value) {
        return
    }
    // The flag is consumed exactly once, skipping the startup-chosen section.
    if (suppressNextLastUsedRecord.value) {
        suppressNextLastUsedRecord.value = false
        return
    }
    appState.rememberLastUsedSection(selectedSection.value)
    // For example, with a live channel playing, moving to MOVIES stops it, while moving to
    // FOOTBALL or TV_GUIDE keeps it playing. Other playback types are never stopped here.
    if (
        selectedSection.value != BelvaLinSection.LIVE_TV &&
        selectedSection.value != BelvaLinSection.TV_GUIDE &&
        selectedSection.value != BelvaLinSection.FOOTBALL &&
        appState.playbackSession?.type == DesktopPlaybackType.LIVE_TV
    ) {
        appState.stopPlayback()
    }
}
