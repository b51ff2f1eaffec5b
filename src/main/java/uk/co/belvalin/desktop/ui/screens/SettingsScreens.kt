/*
 * Draws the desktop settings screen. One composable keeps the current page in remembered state,
 * and the root page lists every other page. Each page shows panels of choice buttons, info rows or
 * reorder rows, bound to the desktop state. Plain preferences call state setters straight away,
 * while refreshes, update checks and category edits are launched in the screen's coroutine scope.
 * The categories page replaces the scrolling column with its own lazy list. Back steps from a page
 * to the root list and from the root list to Home, whether it comes from the Back button or the
 * back handler.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinLanguagePreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference
import uk.co.belvalin.desktop.data.iptv.LiveStreamFormat
import uk.co.belvalin.desktop.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.belvaLinStateKindForTitle
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor
import uk.co.belvalin.desktop.update.BelvaLinBuildInfo
import uk.co.belvalin.desktop.update.BelvaLinUpdateStatus

/**
 * Declaration order sets the ordinals, so ROOT has ordinal zero.
 */
private enum class DesktopSettingsPage {
    /**
     * ROOT must stay declared first. The root page lists entries.drop(1), so whichever page comes
     * first is left out of that list and cannot be opened from it.
     */
    ROOT,
    /**
     * The pages after ROOT appear in the root list in this order. A new page needs a branch in
     * settingsPageText, which as an expression must cover every page, and a branch in the screen's
     * when to draw it.
     */
    PLAYBACK,
    LIVE_TV,
    IPTV_CONTENT,
    IPTV_CATEGORIES,
    INTERFACE,
    HOME_SHORTCUTS,
    DIAGNOSTICS,
    ABOUT,
}

/** The title and one-line description of each page. */
private fun settingsPageText(page: DesktopSettingsPage): Pair<String, String> = when (page) {
    // The first string is used as the header title and as the root list's panel title. The second
    // is the header subtitle and the panel body on the root list.
    DesktopSettingsPage.ROOT -> "Settings" to "Playback, Live TV, IPTV, interface and updates"
    DesktopSettingsPage.PLAYBACK -> "Playback" to "Next episode, languages, subtitles and seeking"
    DesktopSettingsPage.LIVE_TV -> "Live TV" to "Live view, stream format, previews and the last channel"
    DesktopSettingsPage.IPTV_CONTENT -> "IPTV content" to "The catalogue's size and age, and a refresh"
    DesktopSettingsPage.IPTV_CATEGORIES -> "IPTV categories" to "Show, hide, pin and order the provider's categories"
    DesktopSettingsPage.INTERFACE -> "Interface" to "Startup, theme, density and Home destinations"
    DesktopSettingsPage.HOME_SHORTCUTS -> "Home shortcuts" to "The shortcuts shown on Home"
    DesktopSettingsPage.DIAGNOSTICS -> "Diagnostics" to "Sources and the player's state"
    DesktopSettingsPage.ABOUT -> "About" to "Version and updates"
}

/**
 * Prints an abbreviated weekday, the day without a leading zero, an abbreviated month, a bullet,
 * then 24-hour hours and minutes. Locale.UK fixes the day and month names whatever the system
 * locale is. The pattern carries no zone, so it needs a zoned value; that is why the content page
 * converts the load time with atZone first.
 */
private val settingsUpdatedFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM \u2022 HH:mm", Locale.UK)

/**
 * Draws a header with the page's title, subtitle and a Back button, then the page body. onBackHome
 * is only called when Back is used on the root list.
 */
@Composable
fun SettingsScreen(
    state: BelvaLinDesktopState,
    onBackHome: () -> Unit,
) {
    // Coroutines launched from this screen's buttons run in this scope. Compose cancels the scope
    // when the screen leaves composition, so a refresh or update check started here is cancelled
    // with it.
    val scope = rememberCoroutineScope()
    // Remembered, so the page survives recomposition but starts again at ROOT each time the screen
    // enters composition.
    val page = remember { mutableStateOf(DesktopSettingsPage.ROOT) }
    // Held here rather than in SettingsCategories, so the chosen section survives leaving the
    // categories page for another page and coming back. It starts at LIVE_TV.
    val categorySection = remember { mutableStateOf(BelvaLinIptvCategorySection.LIVE_TV) }

    // A page goes back to the list of pages, the list of pages to Home.
    fun back() {
        if (page.value != DesktopSettingsPage.ROOT) page.value = DesktopSettingsPage.ROOT else onBackHome()
    }

    // Passes the same back function the Back button uses, so the handler and the button always
    // move the same way.
    BelvaLinBackHandler(state, ::back)

    // Recomputed on every recomposition, so the header follows page changes at once.
    val (title, subtitle) = settingsPageText(page.value)
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(title, color = BelvaLinColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = BelvaLinColors.textMuted, fontSize = 10.sp)
            }
            // Takes all the free width, pushing the Back button to the right edge.
            Spacer(Modifier.weight(1f))
            MiniSettingsButton("‹  Back", onClick = ::back)
        }
        Spacer(Modifier.height(14.dp))
        // The categories page is kept out of the scrolling Column. A LazyColumn placed inside
        // verticalScroll would be measured with unbounded height, which Compose rejects with an
        // exception.
        if (page.value == DesktopSettingsPage.IPTV_CATEGORIES) {
            SettingsCategories(state, categorySection)
        } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (page.value) {
                // drop(1) leaves ROOT out of the list. Clicking a panel only sets page; the header
                // and body follow on the next recomposition.
                DesktopSettingsPage.ROOT -> DesktopSettingsPage.entries.drop(1).forEach { entry ->
                    val (entryTitle, entryText) = settingsPageText(entry)
                    SettingsPanel(entryTitle, Modifier.clickable { page.value = entry }) {
                        Text(entryText, color = BelvaLinColors.textSecondary, fontSize = 11.sp)
                    }
                }

                // Each SettingsChoice shows the value read from state and calls its update
                // function. The marked button therefore moves only once the state reports the new
                // value.
                DesktopSettingsPage.PLAYBACK -> SettingsPanel("Playback") {
                    SettingsChoice("Autoplay next episode", listOf(true, false), state.autoplayNextEpisode, state::updateAutoplayNextEpisode)
                    SettingsChoice("Preferred audio language", BelvaLinLanguagePreference.entries, state.preferredAudioLanguage, state::updatePreferredAudioLanguage)
                    SettingsChoice("Preferred subtitle language", BelvaLinLanguagePreference.entries, state.preferredSubtitleLanguage, state::updatePreferredSubtitleLanguage)
                    SettingsChoice("Subtitles", BelvaLinSubtitleBehaviour.entries, state.subtitleBehaviour, state::updateSubtitleBehaviour)
                    // Intervals are stored in milliseconds and shown in whole seconds by integer
                    // division. For example, 10000 shows as "10 s", and 1500 would show as "1 s".
                    SettingsChoice("Seek interval", BelvaLinDesktopSettingsStore.validSeekIntervalsMs, state.seekIntervalMs, state::updateSeekIntervalMs) { "${it / 1000} s" }
                }

                DesktopSettingsPage.LIVE_TV -> SettingsPanel("Live TV") {
                    SettingsChoice("Live TV opens as", BelvaLinLiveTvView.entries, state.liveTvView, state::updateLiveTvView)
                    SettingsChoice("Stream format", LiveStreamFormat.entries, state.liveStreamFormat, state::updateLiveStreamFormat)
                    // settingsLabel labels the Boolean options On and Off.
                    SettingsChoice("Live preview", listOf(true, false), state.livePreviewEnabled, state::updateLivePreviewEnabled)
                    // Delays are in milliseconds. A value of 0 makes startLivePreview play without
                    // waiting, because it only delays when the value is above zero.
                    SettingsChoice("Preview delay", listOf(0L, 250L, 500L, 1_000L, 2_000L, 3_000L), state.livePreviewDelayMs, state::updateLivePreviewDelayMs) { "$it ms" }
                    SettingsChoice("Remember the last channel", listOf(true, false), state.rememberLastChannel, state::updateRememberLastChannel)
                    SettingsChoice("Restore the last channel at start", listOf(true, false), state.restoreLastChannel, state::updateRestoreLastChannel)
                }

                DesktopSettingsPage.IPTV_CONTENT -> {
                    // Read once into a local so that the null check below also lets the compiler
                    // treat it as non-null inside the panel.
                    val status = state.iptvContentStatus
                    // Either a missing session or a missing status shows the not-connected
                    // message. Counts are therefore never drawn without both.
                    if (state.iptvSession == null || status == null) {
                        SettingsMessage("IPTV not connected", "Connect an IPTV account in Accounts to see its catalogue.")
                    } else SettingsPanel("Catalogue") {
                        SettingsInfo("Live TV", "${status.liveChannelCount} channels in ${status.liveCategoryCount} categories")
                        SettingsInfo("Movies", "${status.movieCount} movies in ${status.movieCategoryCount} categories")
                        SettingsInfo("Series", "${status.seriesCount} series in ${status.seriesCategoryCount} categories")
                        // Whole minutes since the load, floored by integer division.
                        // coerceAtLeast(0) turns a load time ahead of the system clock into zero
                        // instead of a negative age.
                        val minutes = (System.currentTimeMillis() - status.loadedAtMillis).coerceAtLeast(0L) / 60_000L
                        val updated = settingsUpdatedFormatter.format(Instant.ofEpochMilli(status.loadedAtMillis).atZone(ZoneId.systemDefault()))
                        // Under an hour shows minutes only; from 60 minutes on it splits into
                        // hours and minutes. For example, 45 gives "45 min ago" and 135 gives "2 h
                        // 15 min ago".
                        val age = if (minutes < 60) "$minutes min ago" else "${minutes / 60} h ${minutes % 60} min ago"
                        // needsRefresh adds a third part. The if is a complete expression appended
                        // with +, so when the flag is false the string ends after the age.
                        SettingsInfo("Updated", "$updated  •  $age" + if (status.needsRefresh) "  •  refresh due" else "")
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Disabled while the state reports iptvLoading, so a second refresh
                            // cannot be launched from here during a load.
                            MiniSettingsButton(if (state.iptvLoading) "Refreshing…" else "Refresh IPTV", enabled = !state.iptvLoading) {
                                // Suspends in refreshIptv until the catalogue is loaded; the work
                                // belongs to this screen's scope.
                                scope.launch { state.refreshIptv() }
                            }
                            Spacer(Modifier.width(10.dp))
                            // Shows the progress text if there is any, otherwise the error,
                            // otherwise nothing. The text is red only when an error is set and no
                            // load is running, so progress shown during a retry stays blue.
                            Text(state.iptvProgress ?: state.iptvError.orEmpty(), color = if (state.iptvError != null && !state.iptvLoading) BelvaLinColors.danger else BelvaLinColors.brandBlue, fontSize = 10.sp)
                        }
                    }
                }

                DesktopSettingsPage.INTERFACE -> {
                    SettingsPanel("Interface") {
                        // Each row lists every enum entry as a button, so new entries appear here
                        // without changes to this screen.
                        SettingsChoice("Start in", BelvaLinStartupDestination.entries, state.startupDestination, state::updateStartupDestination)
                        SettingsChoice("Theme", BelvaLinThemePreference.entries, state.themePreference, state::updateThemePreference)
                        SettingsChoice("Display density", BelvaLinDisplayDensityPreference.entries, state.displayDensity, state::updateDisplayDensity)
                        // Shows the description of the density currently chosen, and updates as
                        // the choice changes.
                        Text(state.displayDensity.description, color = BelvaLinColors.textMuted, fontSize = 9.sp)
                    }
                    SettingsPanel("Home destinations") {
                        // Rows follow the saved order. A row counts as shown when its destination
                        // is in enabledHomeDestinations, whatever its place in the order.
                        state.homeDestinationOrder.forEach { destination ->
                            SettingsOrderRow(
                                "${destination.displayName}  •  ${if (destination.source == BelvaLinHomeSource.IPTV) "IPTV" else "Media Server"}",
                                destination in state.enabledHomeDestinations,
                                { state.updateHomeDestinationEnabled(destination, it) },
                                { state.updateHomeDestinationOrder(state.homeDestinationOrder.moved(destination, it)) },
                            )
                        }
                    }
                }

                DesktopSettingsPage.HOME_SHORTCUTS -> SettingsPanel("Home shortcuts") {
                    // Follows the same pattern as the Home destinations. The order comes from
                    // homeShortcutOrder and the shown state from membership in
                    // enabledHomeShortcuts. Each move saves a whole new list built by moved.
                    state.homeShortcutOrder.forEach { shortcut ->
                        SettingsOrderRow(
                            shortcut.displayName,
                            shortcut in state.enabledHomeShortcuts,
                            { state.updateHomeShortcutEnabled(shortcut, it) },
                            { state.updateHomeShortcutOrder(state.homeShortcutOrder.moved(shortcut, it)) },
                        )
                    }
                }

                DesktopSettingsPage.DIAGNOSTICS -> {
                    SettingsPanel("Sources") {
                        // The Connected prefix appears only for connected sources; the detail text
                        // is always shown.
                        state.sources.forEach { source ->
                            SettingsInfo(source.type.displayName, (if (source.connected) "Connected  •  " else "") + source.detail)
                        }
                    }
                    // Read once per composition and used for every row in the panel below.
                    val player = state.playerEngine.state
                    SettingsPanel("Player") {
                        SettingsInfo("Engine", "${player.backend}  •  ${player.compatibilityMode}")
                        // Shows the status enum's name, with the error text appended only when one
                        // is set.
                        SettingsInfo("Status", player.status.name + (player.error?.let { "  •  $it" } ?: ""))
                        SettingsInfo("Video codec", player.videoCodec ?: "—")
                        SettingsInfo("Audio codec", player.audioCodec ?: "—")
                        // The size is shown only when both dimensions are known, for example "1920
                        // × 1080". Otherwise a dash is shown, as for the other missing values.
                        SettingsInfo("Video size", if (player.videoWidth != null && player.videoHeight != null) "${player.videoWidth} × ${player.videoHeight}" else "—")
                        SettingsInfo("Decoder", player.hardwareDecoder ?: "—")
                        SettingsInfo("Audio output", player.audioOutputChannels ?: "—")
                    }
                }

                DesktopSettingsPage.ABOUT -> {
                    /**
                     * Only the first line changes, because it reads BelvaLinBuildInfo.version at each composition.
                     * Spacers of 8dp, then 6dp, shrink as the text steps down from 13sp to 11sp to 10sp.
                     */
                    SettingsPanel("About") {
                        Text(text = "Desktop ${BelvaLinBuildInfo.version}", color = BelvaLinColors.brandBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text(text = "IPTV • Jellyfin • Emby • Plex", color = BelvaLinColors.textSecondary, fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(text = "Windows Desktop • Kotlin + Compose Multiplatform • mpv playback", color = BelvaLinColors.textMuted, fontSize = 10.sp)
                    }
                    // Read once, so both the button and the message below use the same update
                    // manager.
                    val updater = state.updateManager
                    SettingsPanel("Updates") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // While the status is CHECKING, the button is disabled and relabelled,
                            // so checks cannot be stacked from here.
                            val checking = updater.status == BelvaLinUpdateStatus.CHECKING
                            // Suspends until checkForUpdates returns, so it runs inside a coroutine.
                            MiniSettingsButton(if (checking) "Checking…" else "Check for updates", enabled = !checking) {
                                scope.launch { updater.checkForUpdates(true) }
                            }
                            Spacer(Modifier.width(10.dp))
                            // The last message turns red only when the status is ERROR; a missing
                            // message shows nothing.
                            Text(updater.lastMessage.orEmpty(), color = if (updater.status == BelvaLinUpdateStatus.ERROR) BelvaLinColors.danger else BelvaLinColors.textSecondary, fontSize = 10.sp)
                        }
                    }
                }

                // This branch only keeps the when exhaustive. The categories page is drawn by the
                // if above, so the branch does nothing.
                DesktopSettingsPage.IPTV_CATEGORIES -> Unit
            }
        }
    }
}

/** Per section, the provider's categories with their show/hide, pin and order controls. */
@Composable
private fun SettingsCategories(
    state: BelvaLinDesktopState,
    categorySection: MutableState<BelvaLinIptvCategorySection>,
) {
    // Category edits run in this scope, which is cancelled when this list leaves composition, for
    // example on going back to the root list.
    val scope = rememberCoroutineScope()
    // Returns before drawing anything else, so without a session the section buttons and bulk
    // actions are not shown either.
    if (state.iptvSession == null) {
        SettingsMessage("IPTV not connected", "Connect an IPTV account in Accounts to manage its categories.")
        return
    }
    // Looked up on every recomposition for the section currently selected, so switching section
    // swaps both the preferences and the source.
    val preferences = state.categoryPreferences(categorySection.value)
    // Hidden categories stay listed here so they can be shown again; pinned ones come first, then
    // the saved order, as in the sections themselves.
    val items = applyBelvaLinIptvCategoryPreferences(state.categorySource(categorySection.value), preferences.copy(hiddenIds = emptySet()))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // One button per section, with the current one marked. Clicking only changes
        // categorySection, which makes this composable read the new section's data.
        BelvaLinIptvCategorySection.entries.forEach { section ->
            MiniSettingsButton(section.displayName, selected = section == categorySection.value) { categorySection.value = section }
            Spacer(Modifier.width(5.dp))
        }
        Spacer(Modifier.weight(1f))
        // Counts only listed categories whose id is hidden. For example, 40 listed with 3 of them
        // hidden gives "40 categories • 3 hidden". Hidden ids that the source no longer lists are
        // not counted.
        Text("${items.size} categories • ${items.count { it.id in preferences.hiddenIds }} hidden", color = BelvaLinColors.textDim, fontSize = 10.sp)
        Spacer(Modifier.width(12.dp))
        // Each reads the selected section when it runs, so the section chosen at that moment is
        // hidden, shown or reset in full.
        MiniSettingsButton("Hide all") { scope.launch { state.setAllCategoriesHidden(categorySection.value, true) } }
        Spacer(Modifier.width(5.dp))
        MiniSettingsButton("Show all") { scope.launch { state.setAllCategoriesHidden(categorySection.value, false) } }
        Spacer(Modifier.width(5.dp))
        MiniSettingsButton("Reset") { scope.launch { state.resetCategorySection(categorySection.value) } }
    }
    Spacer(Modifier.height(10.dp))
    // Checked after the header row so the section buttons stay reachable when one section is
    // empty.
    if (items.isEmpty()) {
        // The message names the section currently selected.
        SettingsMessage("No categories", "The provider lists no ${categorySection.value.displayName} categories.")
        return
    }
    /**
     * One row of the category management list: name and status on the left,
     * show/hide, pin/unpin and move up/down buttons on the right.
     */
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The local list is also called items. Here items.size is that list's size, passed as the
        // count to the LazyListScope function of the same name.
        items(items.size) { index ->
            // index must lie within items, or this throws.
            val category = items[index]
            // Both flags are read from the preferences on every composition, not kept as local state.
            val hidden = preferences.hiddenIds.contains(category.id)
            // Pinned status is independent of hidden status, so a hidden category can also be
            // pinned.
            val pinned = preferences.pinnedIds.contains(category.id)
            // Styled like SettingsPanel, with the same themed colour and border, at a fixed 48dp
            // height so every row is the same size.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(BelvaLinThemedColor(0x4935536AL))
                    .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
                    .padding(vertical = 0.dp, horizontal = 12.dp),
            ) {
                // Weight 1 gives the text the width left after the fixed buttons, so a long name is
                // cut with an ellipsis instead of pushing the buttons out of the row.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1F)
                ) {
                    // The name dims when the category is hidden. maxLines keeps it on one line so
                    // the fixed row height holds.
                    Text(
                        text = category.name,
                        color = if (hidden) BelvaLinColors.textDim else BelvaLinColors.textPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Yields "Visible" or "Hidden", with " • Pinned" added when pinned, e.g. "Hidden •
                    // Pinned".
                    Text(
                        text = listOfNotNull(
                            if (hidden) "Hidden" else "Visible",
                            if (pinned) "Pinned" else null
                        ).joinToString(" • "),
                        color = if (pinned) BelvaLinColors.brandBlue else BelvaLinColors.textMuted,
                        fontSize = 8.sp
                    )
                }
                // Each click returns at once. The section is read when the coroutine runs, so the
                // current section is used, and cancelling scope drops the write.
                MiniSettingsButton(
                    text = if (hidden) "Show" else "Hide",
                    onClick = { scope.launch { state.setCategoryHidden(categorySection.value, category.id, !hidden) } },
                )
                Spacer(Modifier.width(5.dp))
                // Flips the current pinned flag. Pinned categories are listed first, as the
                // ordering note above the list says.
                MiniSettingsButton(
                    text = if (pinned) "Unpin" else "Pin",
                    onClick = { scope.launch { state.setCategoryPinned(categorySection.value, category.id, !pinned) } },
                )
                Spacer(Modifier.width(5.dp))
                // -1 moves one place up, +1 one place down.
                MiniSettingsButton(
                    text = "↑",
                    onClick = { scope.launch { state.moveCategory(categorySection.value, category.id, -1) } },
                )
                Spacer(Modifier.width(4.dp))
                // +1 moves the category one place down in this section's saved order.
                MiniSettingsButton(
                    text = "↓",
                    onClick = { scope.launch { state.moveCategory(categorySection.value, category.id, 1) } },
                )
            }
        }
    }
}

/**
 * Draws a full-width block with rounded corners, themed background and border, an uppercased title
 * and the content below. The caller's modifier comes first in the chain. A clickable passed in, as
 * on the root list, therefore covers the whole panel including its padding.
 */
@Composable
private fun SettingsPanel(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinThemedColor(0x4935536AL))
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // uppercase() is locale-independent; for example, "Home shortcuts" becomes "HOME
        // SHORTCUTS".
        Text(title.uppercase(), color = BelvaLinColors.brandBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * A full-width state message whose kind is derived from its title by belvaLinStateKindForTitle.
 * Changing a title's wording can therefore change the kind shown.
 */
@Composable
private fun SettingsMessage(title: String, message: String) {
    BelvaLinContentStateMessage(title = title, message = message, kind = belvaLinStateKindForTitle(title), modifier = Modifier.fillMaxWidth())
}

/** A setting's name, then one button per value, the current one marked. */
@Composable
private fun <T : Any> SettingsChoice(title: String, options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> String = ::settingsLabel) {
    // The title takes the width the buttons leave, so the buttons sit at the right end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = BelvaLinColors.textPrimary, fontSize = 11.sp, modifier = Modifier.weight(1f))
        options.forEach { option ->
            Spacer(Modifier.width(5.dp))
            // Marking uses ==, so a current value equal to none of the options marks no button. An
            // example is a seek interval missing from validSeekIntervalsMs.
            MiniSettingsButton(label(option), selected = option == selected) { onSelect(option) }
        }
    }
}

/**
 * The branches are tried in order, so the specific values come before the generic enum rule. That
 * rule turns a name like STEEL_BLUE into "Steel blue". Anything else, such as a number, falls
 * through to toString, which is why numeric choices pass their own label.
 */
private fun settingsLabel(value: Any): String = when (value) {
    // when compares against true and false by equality, so only Boolean values match these two
    // branches.
    true -> "On"
    false -> "Off"
    // These override the generic rule, which would otherwise give "Default", "Tv guide" and "Live
    // tv".
    BelvaLinLiveTvView.DEFAULT -> "Channel list"
    BelvaLinLiveTvView.TV_GUIDE -> "TV Guide"
    BelvaLinStartupDestination.LIVE_TV -> "Live TV"
    is LiveStreamFormat -> value.displayName
    is BelvaLinDisplayDensityPreference -> value.displayName
    is Enum<*> -> value.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)
    else -> value.toString()
}

/**
 * The label column is a fixed 160dp wide so values line up from row to row and across panels.
 */
@Composable
private fun SettingsInfo(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = BelvaLinColors.textMuted, fontSize = 10.sp, modifier = Modifier.width(160.dp))
        Text(value, color = BelvaLinColors.textPrimary, fontSize = 10.sp)
    }
}

/** A Home destination or shortcut: shown or hidden, and moved up or down the order. */
@Composable
private fun SettingsOrderRow(name: String, enabled: Boolean, onEnabled: (Boolean) -> Unit, onMove: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The name takes the free width and dims when the row is hidden.
        Text(name, color = if (enabled) BelvaLinColors.textPrimary else BelvaLinColors.textDim, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(if (enabled) "Shown" else "Hidden", color = BelvaLinColors.textMuted, fontSize = 9.sp)
        Spacer(Modifier.width(10.dp))
        // Passes the opposite of the current flag; the caller saves it to state.
        MiniSettingsButton(if (enabled) "Hide" else "Show") { onEnabled(!enabled) }
        Spacer(Modifier.width(5.dp))
        // -1 and +1 are the deltas that moved applies, moving the item up or down one place.
        MiniSettingsButton("↑") { onMove(-1) }
        Spacer(Modifier.width(4.dp))
        MiniSettingsButton("↓") { onMove(1) }
    }
}

/** The list with [item] moved [delta] places, kept within the list. */
private fun <T> List<T>.moved(item: T, delta: Int): List<T> = toMutableList().also {
    // The item must be in the list; otherwise indexOf returns -1 and removeAt throws. With
    // duplicates, the first match is the one moved.
    val from = it.indexOf(item)
    it.removeAt(from)
    // The target index is clamped to 0..size of the shortened list, so items at the ends stay put.
    // In [A, B, C], moving C by +1 gives 3, clamped to 2, so nothing changes. Moving B by -1
    // removes it from index 1 and inserts it at 0, giving [B, A, C].
    it.add((from + delta).coerceIn(0, it.size), item)
}

/**
 * The small button used throughout the screen. The enabled and selected flags set its background,
 * border, text colour and click handling together.
 */
@Composable
private fun MiniSettingsButton(text: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled is checked first, so a disabled button shows the disabled background even when it
    // is also selected.
    val background = when {
        !enabled -> BelvaLinColors.panelBorder
        selected -> BelvaLinColors.brandBlueDeep
        else -> BelvaLinColors.panel
    }
    Box(
        Modifier.clip(RoundedCornerShape(2.dp)).background(background)
            .border(1.dp, if (selected) BelvaLinColors.brandBlue else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .selectable(selected = selected, enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // The text dims when the button is disabled, matching the darker background.
        Text(text, color = if (enabled) BelvaLinColors.textPrimary else BelvaLinColors.textDim, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}
