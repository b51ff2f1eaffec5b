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
import uk.co.belvalin.desktop.core.DesktopPlaybackPresentation
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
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

@Composable
fun BelvaLinDesktopApp(appState: BelvaLinDesktopState, onExitForUpdate: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Captured outside BelvaLinDesktopTheme so the player layer and LocalBelvaLinHostDensity
        // readers get the window's own density rather than the one used under the scaled theme.
        val hostDensity = LocalDensity.current
        val accountOperationScope = rememberCoroutineScope()
        var selectedSection by remember { mutableStateOf(BelvaLinSection.ACCOUNTS) }
        var restoringAccounts by remember { mutableStateOf(true) }
        var suppressNextLastUsedRecord by remember { mutableStateOf(false) }
        val shellFocus = remember { FocusRequester() }
        // The dashboard and startup screen use a smaller logical canvas than the other sections.
        val dashboardSurfaceActive = restoringAccounts || selectedSection == BelvaLinSection.HOME
        val logicalWidth = if (dashboardSurfaceActive) 960f else 1440f
        val logicalHeight = if (dashboardSurfaceActive) 540f else 810f
        // Worked example: a 1920x1080 dp window on the dashboard gives min(2.0, 2.0) = 2.0, and on
        // other sections min(1.333, 1.333) ≈ 1.33. A 640x360 window on the dashboard computes
        // 0.667 but is clamped to 0.8, so content can overflow very small windows.
        val scale =
            min(maxWidth.value / logicalWidth, maxHeight.value / logicalHeight).coerceIn(0.8f, 6f)
        CompositionLocalProvider(LocalBelvaLinHostDensity provides hostDensity) {
            BelvaLinDesktopTheme(appState.themePreference, appState.displayDensity, scale) {
                // Restarts when the section or restore flag changes. onDispose removes the
                // previous dispatcher first, so only one is ever registered.
                DisposableEffect(appState, selectedSection, restoringAccounts) {
                    // Swallows key presses while accounts restore and maps Escape to back navigation.
                    val dispatcher =
                        KeyEventDispatcher { event ->
                            when {
                                // Returning true consumes the key at the AWT level, so nothing in
                                // the Compose tree receives input until restore finishes.
                                restoringAccounts && event.id == KeyEvent.KEY_PRESSED -> true
                                event.id == KeyEvent.KEY_PRESSED &&
                                    event.keyCode == KeyEvent.VK_ESCAPE -> {
                                    when {
                                        // Returning false here lets Escape reach the player, which
                                        // handles its own exit.
                                        appState.playbackSession != null &&
                                            appState.playbackPresentation ==
                                                DesktopPlaybackPresentation.PLAYER -> false
                                        appState.handleBackNavigation() -> true
                                        // With no IPTV or media server session there is no section
                                        // to fall back to, so Escape is consumed and nothing else
                                        // happens.
                                        selectedSection == BelvaLinSection.ACCOUNTS &&
                                            appState.iptvSession == null &&
                                            appState.mediaServerSession == null -> true
                                        // Last resort: any non-home section goes home. On HOME,
                                        // Escape passes through unhandled.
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
                    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    focusManager.addKeyEventDispatcher(dispatcher)
                    onDispose { focusManager.removeKeyEventDispatcher(dispatcher) }
                }

                // Keyed on Unit so the restore runs once when this composable enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) {
                    restoreLastSession(
                        appState = appState,
                        restoringAccounts = restoringAccounts,
                        suppressNextLastUsedRecord = suppressNextLastUsedRecord,
                        selectedSection = selectedSection,
                    )
                }
                LaunchedEffect(restoringAccounts, appState.iptvSession) {
                    syncIptvSession(appState, restoringAccounts)
                }
                LaunchedEffect(restoringAccounts, appState.mediaServerSession) {
                    syncMediaServerSession(appState, restoringAccounts)
                }
                LaunchedEffect(restoringAccounts) {
                    syncAccountsRestoring(appState, restoringAccounts)
                }
                LaunchedEffect(selectedSection, restoringAccounts) {
                    syncSectionRestoring(
                        appState = appState,
                        restoringAccounts = restoringAccounts,
                        suppressNextLastUsedRecord = suppressNextLastUsedRecord,
                        selectedSection = selectedSection,
                    )
                }
                // Focus is requested again after section, playback or restore changes so the
                // shell's onKeyEvent keeps receiving keys.
                LaunchedEffect(selectedSection, appState.playbackSession, restoringAccounts) {
                    requestShellFocus(restoringAccounts, shellFocus)
                }

                if (restoringAccounts) {
                    DesktopStartupLoadingScreen()
                } else {
                    BelvaLinBackground {
                        // focusRequester must precede focusable in the chain for requestFocus to
                        // reach this node.
                        Box(
                            Modifier.fillMaxSize()
                                .focusRequester(shellFocus)
                                .focusable()
                                .onKeyEvent { event ->
                                    shellKeyHandler(appState, selectedSection, event)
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
                            // The player is laid out at the host density, outside the theme's
                            // scaling.
                            CompositionLocalProvider(LocalDensity provides hostDensity) {
                                DesktopPlayerLayer(appState)
                            }
                            // The update notice stays hidden while the full player or a fullscreen
                            // multi-view is showing, so it never covers video.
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
            // Radii are scaled from the longest side so the glows reach the far edges in both
            // landscape and portrait windows.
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
        // Drawn after the Canvas so screens sit above the gradient glows.
        content()
    }
}
