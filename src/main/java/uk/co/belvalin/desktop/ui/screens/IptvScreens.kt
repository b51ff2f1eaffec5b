package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection

// The live TV screen keeps a clock in seconds that refreshes every thirty seconds and wraps its content in the shell.
@Composable
fun IptvLiveTvScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val categoryGuide = remember {
        mutableStateOf<Map<String, List<IptvGuideEvent>>>(emptyMap())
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
        state.startIptvLiveTvPrefetchLoop(this)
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
