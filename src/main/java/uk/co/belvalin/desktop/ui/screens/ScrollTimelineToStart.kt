package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.ScrollState

private suspend fun scrollTimelineToStart(
    timelineScroll: ScrollState,
) {
    // Jumps straight to the start without animating.
    timelineScroll.scrollTo(0)
}
