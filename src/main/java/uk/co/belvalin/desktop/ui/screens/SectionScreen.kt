/*
 * Maps the current section to its screen, passing on the shared app state, the navigation callback
 * and the callback to go home. Only the accounts screen gets the coroutine scope for its account
 * operations.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection

/** Shows the screen of every section but Home, which the app shell shows itself. */
@Composable
fun SectionScreen(
    section: BelvaLinSection,
    appState: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onGoHome: () -> Unit,
    accountOperationScope: CoroutineScope,
) {
    // HOME is listed with the other sections, so the when covers every section of the enum.
    when (section) {
        BelvaLinSection.ACCOUNTS -> AccountsScreen(appState, onGoHome, accountOperationScope)
        BelvaLinSection.FOOTBALL -> FootballScreen(appState, onGoHome)
        BelvaLinSection.LIVE_TV -> IptvLiveTvScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.TV_GUIDE -> IptvTvGuideScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.FAVOURITES -> FavouritesScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.MOVIES -> IptvMoviesScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.SERIES -> IptvSeriesScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.SEARCH -> IptvSearchScreen(appState, onNavigate, onGoHome)
        BelvaLinSection.SETTINGS -> SettingsScreen(appState, onGoHome)
        BelvaLinSection.MULTIVIEW -> MultiViewScreen(appState, onNavigate, onGoHome)
        // These three sections share one screen, which is given the section so it can tell which
        // one to show.
        BelvaLinSection.LIBRARIES, BelvaLinSection.COLLECTIONS, BelvaLinSection.MEDIA_SERVERS ->
            MediaServerScreen(appState, section, onNavigate, onGoHome)
        // The app shell shows Home itself.
        BelvaLinSection.HOME -> Unit
    }
}
