package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.util.LinkedHashSet
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

/**
 * Grid cell for one movie: looks up its progress, favourite and watched flags by id, then draws
 * the card.
 */
class MovieGridItem(
    private val items: List<XtreamMovie>,
    private val progressById: Map<String, BelvaLinIptvStateStore.PlaybackProgress>,
    private val state: BelvaLinDesktopState,
    private val watchedIds: LinkedHashSet<String>,
    private val selectedMovie: MutableState<XtreamMovie?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // When the caller gives no scope bits, ask the composer: 4 means scope changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same for index in the next bit field: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // A masked value of 146 means scope and index are both unchanged, so the body may be
        // skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            val movie = items[index]
            val movieChanged = 0xe and dirty
            composer.startReplaceGroup(981532153)
            sourceInformation(composer, "CN(movie)*579@29452L25,574@29134L373:IptvScreens.kt#93k8ry")
            // An id with no stored progress gives null progress.
            val progress = progressById[movie.id]
            val isFavourite = state.favouriteMovieIds.contains(movie.id)
            val isWatched = watchedIds.contains(movie.id)
            sourceInformationMarkerStart(composer, -1492348498, "CC(remember):IptvScreens.kt#9igjgp")
            // Re-create the select callback only when the movie instance changes
            val invalid = ((movieChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(movie) ||
                (movieChanged and 0x30) == 32
            // Composer.Empty marks the first composition, so the callback must be built and
            // stored.
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val invoke = MovieSelectAction(movie, selectedMovie)
                composer.updateRememberedValue(invoke)
                remembered = invoke
            }
            val onSelect = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            IptvMovieCard(
                movie = movie,
                progress = progress,
                isFavourite = isFavourite,
                isWatched = isWatched,
                onSelect = onSelect,
                composer = composer,
                `$changed` = XtreamMovie.`$stable` or (0xe and (movieChanged shr 3)) or
                    (BelvaLinIptvStateStore.PlaybackProgress.`$stable` shl 3),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the whole item group is skipped.
            composer.skipToGroupEnd()
        }
    }
}
