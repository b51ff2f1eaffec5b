/*
 * Wraps selecting one series as a no-argument callback that writes it into shared Compose state.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesSelectAction(
    private val show: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
) : Function0<Unit> {
    override fun invoke() {
        // Writing the MutableState causes Compose readers of selectedSeries to recompose with this
        // series.
        selectedSeries.value = show
    }
}
