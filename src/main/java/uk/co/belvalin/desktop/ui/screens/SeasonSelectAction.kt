/*
 * Click action for choosing a season. It sets that season's number and clears the selected episode
 * and any action message, so no episode or message from the previous season stays shown.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.iptv.XtreamSeason

internal class SeasonSelectAction(
    private val season: XtreamSeason,
    private val selectedSeasonNumber: MutableState<Int>,
    private val selectedEpisodeId: MutableState<String?>,
    private val actionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeasonNumber.value = season.number
        selectedEpisodeId.value = null
        actionMessage.value = null
    }
}
