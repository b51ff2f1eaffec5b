/*
 * Renders one lazy-list row as a season button, highlighted when it matches the current selection,
 * whose click action writes into the shared selection and message states.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.data.iptv.XtreamSeason

class SeasonItemContent(
    private val items: List<XtreamSeason>,
    private val selectedSeason: XtreamSeason?,
    private val selectedSeasonNumber: MutableState<Int>,
    private val selectedEpisodeId: MutableState<String?>,
    private val actionMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Seasons match by number rather than identity, so an equal-numbered instance still
        // highlights; a null selection highlights none.
        val isSelected = selectedSeason != null && season.number == selectedSeason.number
        // The action is rebuilt only when the season or a state holder changes.
        val selectAction = remember(season, selectedSeasonNumber, selectedEpisodeId, actionMessage) {
            SeasonSelectAction(season, selectedSeasonNumber, selectedEpisodeId, actionMessage)
        }
        DetailSeasonButton(season, isSelected, selectAction)
    }
}
