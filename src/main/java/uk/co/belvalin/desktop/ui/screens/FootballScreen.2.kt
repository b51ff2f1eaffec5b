package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// The competitions view of the football screen. It draws the header, the heading and count
// row, and either an error card, a loading card or the grid of leagues.
@Composable
private fun FootballCompetitions(
    leagues: List<SportsFixtureRepository.SportsLeague>,
    error: String?,
    onLeague: (SportsFixtureRepository.SportsLeague) -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        FootballHeader("Football", "Find the channels showing upcoming fixtures", onBack)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column {
                Text("Competitions", color = BelvaLinColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("Choose a competition", color = BelvaLinColors.textMuted, fontSize = 11.sp)
            }
            // Takes the leftover width, pushing the count to the right edge, where Bottom
            // alignment lines it up with the subtitle.
            Spacer(Modifier.weight(1f))
            // The count is hidden while the list is empty, matching the loading card below.
            if (leagues.isNotEmpty()) {
                Text("${leagues.size} curated competitions", color = BelvaLinColors.textDim, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The error is checked first, so it replaces the grid even when leagues are present. With
        // no error, an empty list is shown as still loading, so an empty result looks the same as
        // loading.
        if (error != null) {
            FootballStateCard("Football unavailable", error)
        } else if (leagues.isEmpty()) {
            FootballLoading("Loading competitions\u2026")
        } else {
            // Always six columns whatever the window width; each column gets a sixth of the width
            // left after the 8dp gaps.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A tap hands the whole league object to the caller.
                items(leagues) { league ->
                    Text(
                        league.name,
                        modifier = Modifier.clickable { onLeague(league) },
                        color = BelvaLinColors.textPrimary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
