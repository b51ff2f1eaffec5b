/*
 * Drives the whole Media Server section from one entry composable that keeps navigation as
 * remembered selections: a hub destination, a selected library, collection or playlist, and a
 * selected item. Which of these are set decides what is drawn, and back clears them in the reverse
 * order. Lists and details load through suspending calls on BelvaLinDesktopState from
 * LaunchedEffects keyed on the current selection, so a new selection cancels the previous load.
 * The rest is the hub with its search, the destination grids, the items browser, the item and
 * series details, the shared cards and buttons, and small formatters for kinds, episode labels and
 * tick times.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCapabilities
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerEpisode
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibraryType
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaKind
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSeason
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateKind
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.BelvaLinLoadingState
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Declaration order fixes each ordinal and the order of entries.
 */
private enum class MediaServerHubDestination {
    /**
     * The hub shows its cards in this order, since MediaServerHub maps over entries.
     */
    LIBRARIES,
    COLLECTIONS,
    CONTINUE_WATCHING,
    FAVOURITES,
    RECENTLY_ADDED,
    NEXT_UP,
    PLAYLISTS,
}

/**
 * label holds the display text, kept separate from the constant name.
 */
internal enum class MediaServerSearchFilter(val label: String) {
    /**
     * The buttons appear in this order beside the search field. ALL keeps every result and the
     * others keep one kind each, so episodes and other kinds show only under ALL.
     */
    ALL("All"),
    MOVIES("Movies"),
    SHOWS("Shows"),
    VIDEOS("Videos"),
}

/**
 * The Media Server section: the hub, its seven destinations, the items of a library, collection or
 * playlist, item and series details, and search within the server. LIBRARIES and COLLECTIONS open
 * their own destination of the hub, MEDIA_SERVERS the hub itself. Back steps out one level at a
 * time: details, items, destination, hub, then Home.
 */
@Composable
fun MediaServerScreen(
    state: BelvaLinDesktopState,
    section: BelvaLinSection,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    // Read on every recomposition, so signing out or changing server shows at once.
    val session = state.mediaServerSession
    // Every piece of navigation state is keyed on section, so entering from a different
    // BelvaLinSection starts again from its first level. LIBRARIES and COLLECTIONS open inside
    // their destination, and any other section opens at the hub.
    val destination = remember(section) {
        mutableStateOf(
            when (section) {
                BelvaLinSection.LIBRARIES -> MediaServerHubDestination.LIBRARIES
                BelvaLinSection.COLLECTIONS -> MediaServerHubDestination.COLLECTIONS
                else -> null
            }
        )
    }
    val selectedLibrary = remember(section) { mutableStateOf<MediaServerLibrary?>(null) }
    val selectedCollection = remember(section) { mutableStateOf<MediaServerCollection?>(null) }
    val selectedPlaylist = remember(section) { mutableStateOf<MediaServerPlaylist?>(null) }
    val selectedItem = remember(section) { mutableStateOf<MediaServerMediaItem?>(null) }
    // Items of the selected library, collection or playlist, with their loading flag and error,
    // all filled by the effect keyed on list below.
    val listItems = remember(section) { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    val listLoading = remember(section) { mutableStateOf(false) }
    val listError = remember(section) { mutableStateOf<String?>(null) }
    // The hub's query and filter are held here rather than in the hub, so they survive opening a
    // destination or item and back can clear the query.
    val searchQuery = remember(section) { mutableStateOf("") }
    val searchFilter = remember(section) { mutableStateOf(MediaServerSearchFilter.ALL) }

    // An item chosen in the Search screen is handed over here and opens in its details.
    val requestedItem = state.selectedMediaServerItem.value
    // Keyed on the requested item, so it fires once per hand-over; clearing the state value
    // afterwards lets the same item be requested and opened again later.
    LaunchedEffect(requestedItem) {
        if (requestedItem != null) {
            selectedItem.value = requestedItem
            state.selectedMediaServerItem.value = null
        }
    }

    // The overview is loaded again whenever nothing plays, so progress that the server recorded
    // during playback shows under Continue Watching once the player closes.
    val playing = state.playbackSession != null
    // Runs on first composition, on a new session and each time playing turns false; while
    // something plays it does nothing.
    LaunchedEffect(session, playing) {
        if (session != null && !playing) state.refreshMediaServerOverview()
    }

    // Each card click sets only one of these; if several were set, a library would win over a
    // collection and a collection over a playlist.
    val list: Any? = selectedLibrary.value ?: selectedCollection.value ?: selectedPlaylist.value
    // A new list restarts this effect and cancels a load still in flight, so items of an earlier
    // list never overwrite the current one.
    LaunchedEffect(list) {
        // Cleared first, so the old list's items and error do not show under the new title while
        // loading.
        listItems.value = emptyList()
        listError.value = null
        // Loading goes up only when there is a list; with none the effect stops after the reset.
        listLoading.value = list != null
        val result = when (list) {
            is MediaServerLibrary -> state.loadMediaServerLibraryItems(list)
            is MediaServerCollection -> state.loadMediaServerCollectionItems(list)
            is MediaServerPlaylist -> state.loadMediaServerPlaylistItems(list)
            else -> return@LaunchedEffect
        }
        result.fold(
            onSuccess = { listItems.value = it },
            onFailure = { listError.value = it.message ?: "The items could not be loaded." },
        )
        listLoading.value = false
    }

    // Steps back one level: details, then the items of a list, then the destination, then the
    // hub's search, then Home.
    fun back() {
        when {
            selectedItem.value != null -> selectedItem.value = null
            selectedLibrary.value != null -> selectedLibrary.value = null
            selectedCollection.value != null -> selectedCollection.value = null
            selectedPlaylist.value != null -> selectedPlaylist.value = null
            destination.value != null -> destination.value = null
            searchQuery.value.isNotEmpty() -> searchQuery.value = ""
            else -> onBackHome()
        }
    }

    // The same back is passed to BelvaLinBackHandler and to the header's Back button, so both step
    // out in the same order.
    BelvaLinBackHandler(state, ::back)

    val item = selectedItem.value
    // When session is null the first branch is taken, so the later branches use session without a
    // null check.
    val title = when {
        session == null -> "Media Server"
        list is MediaServerLibrary -> list.name
        list is MediaServerCollection -> list.name
        list is MediaServerPlaylist -> list.name
        else -> destination.value?.title() ?: session.provider.displayName
    }
    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        MediaServerHeader(
            title = title,
            subtitle = session?.let { "${it.provider.displayName}  •  ${it.serverName ?: it.serverUrl}" } ?: "Jellyfin, Emby and Plex",
            onBack = ::back,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Branches are checked in order: an open item hides the list or destination beneath it,
        // and back clears the item to show them again.
        when {
            // Draws a full-size Box, so the message centres within the space left below the header.
            session == null -> Column {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The heading is 18sp; the muted 11sp hint below sits 6dp lower.
                        Text("Media Server is not connected", color = BelvaLinColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text("Connect Jellyfin from Accounts.", color = BelvaLinColors.textMuted, fontSize = 11.sp)
                        Spacer(Modifier.height(14.dp))
                        MediaServerAction("Open Accounts", selected = true) { onNavigate(BelvaLinSection.ACCOUNTS) }
                    }
                }
            }

            // Series open in their seasons view; every other kind uses the single item details.
            item?.kind == MediaServerMediaKind.SERIES -> MediaServerSeriesDetails(state, item)
            // A changed item, such as one with a new favourite flag, replaces both the shown item
            // and its copy in the list items by id, so the grid shows the change after back.
            item != null -> MediaServerItemDetails(state, item) { changed ->
                selectedItem.value = changed
                listItems.value = listItems.value.map { if (it.id == changed.id) changed else it }
            }

            // The browser gets the list's own loading and error, plus selectedItem, so a card
            // click opens the details branch above.
            list != null -> MediaServerItemsBrowser(state, listItems.value, listLoading.value, listError.value, "No items", selectedItem)
            destination.value != null -> MediaServerDestinationContent(
                state,
                destination.value!!,
                selectedLibrary,
                selectedCollection,
                selectedPlaylist,
                selectedItem,
            )

            else -> MediaServerHub(state, destination, searchQuery, searchFilter, selectedItem)
        }
    }
}

/**
 * Display titles used by both the header and the hub cards; the when covers every destination, so
 * a new one needs a title here.
 */
private fun MediaServerHubDestination.title(): String =
    when (this) {
        MediaServerHubDestination.LIBRARIES -> "Libraries"
        MediaServerHubDestination.COLLECTIONS -> "Collections"
        MediaServerHubDestination.CONTINUE_WATCHING -> "Continue Watching"
        MediaServerHubDestination.FAVOURITES -> "Favourites"
        MediaServerHubDestination.RECENTLY_ADDED -> "Recently Added"
        MediaServerHubDestination.NEXT_UP -> "Next Up"
        MediaServerHubDestination.PLAYLISTS -> "Playlists"
    }

// Libraries and Continue Watching every provider has; the others follow the provider's capabilities.
private fun MediaServerCapabilities.supports(destination: MediaServerHubDestination): Boolean =
    when (destination) {
        MediaServerHubDestination.LIBRARIES, MediaServerHubDestination.CONTINUE_WATCHING -> true
        MediaServerHubDestination.COLLECTIONS -> collections
        MediaServerHubDestination.FAVOURITES -> favourites
        MediaServerHubDestination.RECENTLY_ADDED -> recentlyAdded
        MediaServerHubDestination.NEXT_UP -> nextUp
        MediaServerHubDestination.PLAYLISTS -> playlists
    }

// The hub: search within the server, the overview's loading state, and a card per destination
// with its count. A query of two or more characters shows its results instead of the cards.
@Composable
private fun MediaServerHub(
    state: BelvaLinDesktopState,
    destination: MutableState<MediaServerHubDestination?>,
    searchQuery: MutableState<String>,
    searchFilter: MutableState<MediaServerSearchFilter>,
    selectedItem: MutableState<MediaServerMediaItem?>,
) {
    // Nothing is drawn without a session; MediaServerScreen already shows the not-connected
    // message then.
    val session = state.mediaServerSession ?: return
    // Read per composition from the session; decides which cards show a count and which say not
    // supported.
    val capabilities = MediaServerClient.capabilities(session)
    // Trimmed, so leading or trailing spaces neither start a new search nor count toward its
    // length.
    val query = searchQuery.value.trim()
    // Search results live only in the hub, so they are dropped when a destination opens; the query
    // is kept, and the effect searches again when the hub returns.
    val searchResults = remember { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    val searchLoading = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query) {
        searchError.value = null
        // Zero or one character clears the results without asking the server: "a" keeps the hub
        // cards, "ab" searches.
        if (query.length < 2) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        // Typing restarts the effect, so the server is asked only once the query settles.
        delay(300)
        // searchLoading rises only after the pause, so typing alone never shows the spinner.
        searchLoading.value = true
        // A failure leaves earlier results in place but sets searchError, which takes precedence
        // below.
        state.searchMediaServer(query).fold(
            onSuccess = { searchResults.value = it },
            onFailure = { searchError.value = it.message ?: "The search failed." },
        )
        searchLoading.value = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IptvSearchField(searchQuery.value, { searchQuery.value = it }, "Search ${session.provider.displayName}…")
            MediaServerSearchFilter.entries.forEach { filter ->
                Spacer(modifier = Modifier.width(8.dp))
                MediaServerAction(filter.label, selected = searchFilter.value == filter) { searchFilter.value = filter }
            }
            Spacer(modifier = Modifier.width(16.dp))
            if (state.mediaServerLoading) {
                Text(state.mediaServerProgress ?: "Loading…", color = BelvaLinColors.textMuted, fontSize = 10.sp)
            }
        }
        state.mediaServerError?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            BelvaLinContentStateMessage("Media Server unavailable", error, BelvaLinContentStateKind.ERROR)
        }
        Spacer(modifier = Modifier.height(14.dp))
        if (query.length >= 2) {
            // The filter is applied here to results already fetched, so changing it starts no new
            // search.
            val results = searchResults.value.filter { item ->
                when (searchFilter.value) {
                    MediaServerSearchFilter.ALL -> true
                    MediaServerSearchFilter.MOVIES -> item.kind == MediaServerMediaKind.MOVIE
                    MediaServerSearchFilter.SHOWS -> item.kind == MediaServerMediaKind.SERIES
                    MediaServerSearchFilter.VIDEOS -> item.kind == MediaServerMediaKind.VIDEO
                }
            }
            val error = searchError.value
            when {
                error != null -> BelvaLinContentStateMessage("Search failed", error, BelvaLinContentStateKind.ERROR)
                // The spinner shows only when nothing is listed; during a new search the previous
                // results stay visible until replaced.
                searchLoading.value && results.isEmpty() -> BelvaLinLoadingState("Searching…", Modifier.fillMaxWidth())
                results.isEmpty() -> BelvaLinContentStateMessage("No results", "Nothing on the server matches \"$query\".", BelvaLinContentStateKind.EMPTY)
                else -> MediaServerItemsGrid(state, results, selectedItem)
            }
            return@Column
        }
        // Each card's subtitle is either a count with its singular or plural noun or, for an
        // unsupported destination, a note naming the provider.
        val hubItems = MediaServerHubDestination.entries.map { hubDestination ->
            val (count, one, many) = when (hubDestination) {
                MediaServerHubDestination.LIBRARIES -> Triple(state.mediaServerLibraries.size, "library", "libraries")
                MediaServerHubDestination.COLLECTIONS -> Triple(state.mediaServerCollections.size, "collection", "collections")
                MediaServerHubDestination.CONTINUE_WATCHING -> Triple(state.mediaServerContinueWatching.size, "in progress", "in progress")
                MediaServerHubDestination.FAVOURITES -> Triple(state.mediaServerFavourites.size, "favourite", "favourites")
                MediaServerHubDestination.RECENTLY_ADDED -> Triple(state.mediaServerRecentlyAdded.size, "new item", "new items")
                MediaServerHubDestination.NEXT_UP -> Triple(state.mediaServerNextUp.size, "episode", "episodes")
                MediaServerHubDestination.PLAYLISTS -> Triple(state.mediaServerPlaylists.size, "playlist", "playlists")
            }
            // One library gives 1 library and none gives 0 libraries; Continue Watching uses in
            // progress for both, as in 3 in progress.
            val subtitle = if (!capabilities.supports(hubDestination)) {
                "Not supported by ${session.provider.displayName}"
            } else {
                "$count ${if (count == 1) one else many}"
            }
            Triple(hubDestination, hubDestination.title(), subtitle)
        }
        // Adaptive columns at least 240dp wide, so a wider window fits more cards per row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(240.dp),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(hubItems) { item ->
                val glyph =
                    when (item.first) {
                        // This when is used as a value, so it must cover every destination; a new destination
                        // needs a glyph here.
                        MediaServerHubDestination.LIBRARIES -> "▦"
                        MediaServerHubDestination.COLLECTIONS -> "▣"
                        MediaServerHubDestination.PLAYLISTS -> "≡"
                        MediaServerHubDestination.CONTINUE_WATCHING -> "▶"
                        MediaServerHubDestination.NEXT_UP -> "▷"
                        MediaServerHubDestination.RECENTLY_ADDED -> "+"
                        MediaServerHubDestination.FAVOURITES -> "★"
                    }
                // A click sets the destination even when it is unsupported;
                // MediaServerDestinationContent then shows its unavailable message.
                MediaServerHubCard(
                    glyph = glyph,
                    title = item.second,
                    subtitle = item.third,
                    onClick = { destination.value = item.first },
                )
            }
        }
    }
}

// One destination of the hub: the grid of libraries, collections, playlists or resumable items,
// or the items browser over the favourites, recently added and next up rows.
@Composable
private fun MediaServerDestinationContent(
    state: BelvaLinDesktopState,
    destination: MediaServerHubDestination,
    selectedLibrary: MutableState<MediaServerLibrary?>,
    selectedCollection: MutableState<MediaServerCollection?>,
    selectedPlaylist: MutableState<MediaServerPlaylist?>,
    selectedItem: MutableState<MediaServerMediaItem?>,
) {
    val session = state.mediaServerSession ?: return
    // Scope of this destination, so a resume started from a card is cancelled if the destination
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // The state's single mediaServerLoading flag serves every grid and browser here.
    val loading = state.mediaServerLoading
    // Checked again here because the hub still lets an unsupported card be opened.
    if (!MediaServerClient.capabilities(session).supports(destination)) {
        BelvaLinContentStateMessage(
            "${destination.title()} unavailable",
            "${session.provider.displayName} does not support ${destination.title()} in BelvaLin.",
            BelvaLinContentStateKind.INFO,
        )
        return
    }
    when (destination) {
        // Libraries and resume items use wide 16:9 cards, so they ask for 260dp columns, while
        // collections and playlists use 0.68 posters in 150dp columns.
        MediaServerHubDestination.LIBRARIES -> MediaServerCardGrid(state.mediaServerLibraries, loading, "No libraries", 260.dp) { library ->
            // Clicking a card makes its library the selected one.
            val onLibraryClick = remember(selectedLibrary, library) {
                { selectedLibrary.value = library }
            }
            // The remembered lambda stays the same instance while selectedLibrary and library are
            // unchanged, so the card gets the same callback.
            MediaServerLibraryCard(state, library, onLibraryClick)
        }

        MediaServerHubDestination.COLLECTIONS -> MediaServerCardGrid(state.mediaServerCollections, loading, "No collections", 150.dp) { collection ->
            // Clicking a card selects its collection
            val onClick = remember(selectedCollection, collection) {
                { selectedCollection.value = collection }
            }
            // onClick keeps the same lambda across recompositions until selectedCollection or
            // collection changes.
            MediaServerCollectionCard(state, collection, onClick)
        }

        MediaServerHubDestination.CONTINUE_WATCHING -> MediaServerCardGrid(state.mediaServerContinueWatching, loading, "Nothing in progress", 260.dp) { item ->
            // Playback is started in a coroutine so the click handler returns immediately
            val onPlay = remember<() -> Unit>(coroutineScope, state, item) {
                { coroutineScope.launch { state.playMediaServerResumeItem(item) } }
            }
            // onPlay keeps the same lambda until coroutineScope, state or item changes; each click
            // launches its own coroutine.
            MediaServerResumeCard(state, item, onPlay)
        }

        MediaServerHubDestination.PLAYLISTS -> MediaServerCardGrid(state.mediaServerPlaylists, loading, "No playlists", 150.dp) { playlist ->
            // Clicking a card makes its playlist the selected one.
            val onPlaylistClick = remember(selectedPlaylist, playlist) {
                { selectedPlaylist.value = playlist }
            }
            // The remembered lambda stays the same instance while selectedPlaylist and playlist are
            // unchanged, so the card gets the same callback.
            MediaServerPlaylistCard(state, playlist, onPlaylistClick)
        }

        // These three are item lists, so they get the browser's find, sort and filter; they pass
        // no error of their own, only the state's loading flag.
        MediaServerHubDestination.FAVOURITES -> MediaServerItemsBrowser(state, state.mediaServerFavourites, loading, null, "No favourites", selectedItem)
        MediaServerHubDestination.RECENTLY_ADDED -> MediaServerItemsBrowser(state, state.mediaServerRecentlyAdded, loading, null, "Nothing recently added", selectedItem)
        MediaServerHubDestination.NEXT_UP -> MediaServerItemsBrowser(state, state.mediaServerNextUp, loading, null, "Nothing up next", selectedItem)
    }
}

/**
 * Grid for one kind of card: a loading message while empty and loading, an empty message with a
 * blank body when empty, otherwise adaptive columns at least minCellWidth wide with each cell
 * drawn by card.
 */
@Composable
private fun <T> MediaServerCardGrid(
    items: List<T>,
    loading: Boolean,
    emptyTitle: String,
    minCellWidth: Dp,
    card: @Composable (T) -> Unit,
) {
    when {
        items.isEmpty() && loading -> BelvaLinLoadingState("Loading…", Modifier.fillMaxWidth())
        items.isEmpty() -> BelvaLinContentStateMessage(emptyTitle, "", BelvaLinContentStateKind.EMPTY)
        else -> LazyVerticalGrid(
            columns = GridCells.Adaptive(minCellWidth),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(items) { item -> card(item) }
        }
    }
}

// Items with a query, sort and filter over them (applyMediaServerCatalogueTools).
@Composable
private fun MediaServerItemsBrowser(
    state: BelvaLinDesktopState,
    items: List<MediaServerMediaItem>,
    loading: Boolean,
    error: String?,
    emptyTitle: String,
    selectedItem: MutableState<MediaServerMediaItem?>,
) {
    // Find, sort and filter are remembered without a key, so they persist while this browser stays
    // composed, even when its items change.
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(IptvCatalogueSort.DEFAULT) }
    val filter = remember { mutableStateOf(IptvCatalogueFilter.ALL) }
    // Recomputed only when the items or one of the three controls change, not on every
    // recomposition.
    val visible = remember(items, query.value, sort.value, filter.value) {
        applyMediaServerCatalogueTools(items, query.value, sort.value, filter.value)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IptvSearchField(query.value, { query.value = it }, "Find in these items…")
            Spacer(modifier = Modifier.width(10.dp))
            IptvCatalogueSortControl(sort.value) { sort.value = it }
            Spacer(modifier = Modifier.width(8.dp))
            IptvCatalogueFilterControl(filter.value) { filter.value = it }
            Spacer(modifier = Modifier.width(14.dp))
            // Shows how many items pass the tools out of all given, for example 12 of 40.
            Text("${visible.size} of ${items.size}", color = BelvaLinColors.textMuted, fontSize = 10.sp)
        }
        Spacer(modifier = Modifier.height(14.dp))
        // An error outranks loading, and loading shows only while there are no items yet.
        when {
            error != null -> BelvaLinContentStateMessage("Items unavailable", error, BelvaLinContentStateKind.ERROR)
            items.isEmpty() && loading -> BelvaLinLoadingState("Loading items…", Modifier.fillMaxWidth())
            // An empty source shows the caller's title, while a non-empty source filtered down to
            // nothing says No matching items.
            visible.isEmpty() -> BelvaLinContentStateMessage(if (items.isEmpty()) emptyTitle else "No matching items", "", BelvaLinContentStateKind.EMPTY)
            else -> MediaServerItemsGrid(state, visible, selectedItem)
        }
    }
}

/**
 * Poster grid of media items in columns at least 150dp wide; a click sets selectedItem, which
 * MediaServerScreen turns into the details view.
 */
@Composable
private fun MediaServerItemsGrid(
    state: BelvaLinDesktopState,
    items: List<MediaServerMediaItem>,
    selectedItem: MutableState<MediaServerMediaItem?>,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        items(items) { item ->
            // Keyed on selectedItem and item, so recomposition reuses one handler per item and builds
            // a new one only when either changes.
            val onSelect = remember(selectedItem, item) { { selectedItem.value = item } }
            MediaServerMediaCard(state, item, onSelect)
        }
    }
}

// Details of a movie, video or episode: artwork, facts, overview, play from start, resume and
// favourite.
@Composable
private fun MediaServerItemDetails(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    onItemChanged: (MediaServerMediaItem) -> Unit,
) {
    // Tied to the details, so a pending play or favourite call is cancelled when they close.
    val coroutineScope = rememberCoroutineScope()
    // Keyed on id, so a changed copy of the same item keeps the shown flag, while a different item
    // starts from its own.
    val favourite = remember(item.id) { mutableStateOf(item.favourite) }
    Row(modifier = Modifier.fillMaxSize()) {
        MediaServerDetailsArtwork(state, item, favourite.value) {
            coroutineScope.launch { toggleMediaServerItemFavourite(state, item, favourite, onItemChanged) }
        }
        Spacer(modifier = Modifier.width(24.dp))
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            MediaServerDetailsFacts(item)
            Spacer(modifier = Modifier.height(16.dp))
            Row {
                // Play from start passes 0 ticks whatever position is stored.
                MediaServerAction("▶  Play from start", selected = true) {
                    coroutineScope.launch { playMediaServerItemFromStart(state, item) }
                }
                // Resume appears only with a stored position: 45,000,000,000 ticks show Resume
                // from 1:15:00 and start playback there.
                if (item.playbackPositionTicks > 0L) {
                    Spacer(modifier = Modifier.width(8.dp))
                    MediaServerAction("Resume from ${formatMediaServerTicks(item.playbackPositionTicks)}") {
                        coroutineScope.launch { playMediaServerItemAtTicks(state, item, item.playbackPositionTicks) }
                    }
                }
            }
            // A blank overview is skipped together with its spacer.
            item.overview?.takeIf { it.isNotBlank() }?.let { overview ->
                Spacer(modifier = Modifier.height(16.dp))
                Text(overview, color = BelvaLinColors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}

// Details of a series: its seasons, the chosen season's episodes, and favourite. An episode plays
// with the episodes after it in the season as the queue.
@Composable
private fun MediaServerSeriesDetails(state: BelvaLinDesktopState, series: MediaServerMediaItem) {
    // All series state is keyed on series.id, so opening another series starts empty and loads its
    // own seasons.
    val coroutineScope = rememberCoroutineScope()
    val isFavourite = remember(series.id) { mutableStateOf(series.favourite) }
    val seasons = remember(series.id) { mutableStateOf<List<MediaServerSeason>>(emptyList()) }
    val selectedSeason = remember(series.id) { mutableStateOf<MediaServerSeason?>(null) }
    val episodes = remember(series.id) { mutableStateOf<List<MediaServerEpisode>>(emptyList()) }
    val error = remember(series.id) { mutableStateOf<String?>(null) }
    // Seasons load once per series; the first is chosen only if none is chosen yet, and an empty
    // list leaves no season, so no episodes load.
    LaunchedEffect(series.id) {
        state.loadMediaServerSeasons(series.id).fold(
            onSuccess = { loaded ->
                seasons.value = loaded
                if (selectedSeason.value == null) selectedSeason.value = loaded.firstOrNull()
            },
            onFailure = { error.value = it.message ?: "The seasons could not be loaded." },
        )
    }
    // Loaded again when the player closes, so the rows show the progress made while watching.
    val playing = state.playbackSession != null
    // Keyed on season and playing: choosing a season loads its episodes, closing the player loads
    // them again, and nothing loads while playing.
    LaunchedEffect(series.id, selectedSeason.value?.id, playing) {
        val season = selectedSeason.value ?: return@LaunchedEffect
        if (playing) return@LaunchedEffect
        state.loadMediaServerEpisodes(series.id, season.id).fold(
            onSuccess = { episodes.value = it },
            onFailure = { error.value = it.message ?: "The episodes could not be loaded." },
        )
    }

    Row(modifier = Modifier.fillMaxSize()) {
        MediaServerDetailsArtwork(state, series, isFavourite.value) {
            coroutineScope.launch { toggleSeriesFavourite(state, series, isFavourite) }
        }
        Spacer(modifier = Modifier.width(24.dp))
        Column(modifier = Modifier.weight(1f)) {
            MediaServerDetailsFacts(series)
            series.overview?.takeIf { it.isNotBlank() }?.let { overview ->
                Spacer(modifier = Modifier.height(10.dp))
                // Cut to three lines here to leave room for the seasons and episodes.
                Text(overview, color = BelvaLinColors.textSecondary, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Season buttons scroll sideways when they do not fit.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Selection is compared by id, so a reloaded season object still shows as
                // selected.
                seasons.value.forEach { season ->
                    MediaServerAction(season.name, selected = season.id == selectedSeason.value?.id) { selectedSeason.value = season }
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // One error slot serves both the seasons load and the episodes load.
            error.value?.let { message ->
                BelvaLinContentStateMessage("Series unavailable", message, BelvaLinContentStateKind.ERROR)
                Spacer(modifier = Modifier.height(12.dp))
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The index builds the queue from the episodes listed after the one clicked.
                itemsIndexed(episodes.value) { index, episode ->
                    MediaServerEpisodeRow(state, episode) {
                        coroutineScope.launch {
                            // Clicking the third of eight episodes, index 2, drops three and
                            // queues the last five.
                            playMediaServerEpisodeRow(state, series.name, episode, episodes.value.drop(index + 1))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Poster column of both details views with the favourite control; it draws nothing without a
 * session.
 */
@Composable
private fun MediaServerDetailsArtwork(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    favourite: Boolean,
    onToggleFavourite: () -> Unit,
) {
    val session = state.mediaServerSession ?: return
    Column(modifier = Modifier.width(230.dp)) {
        // Artwork is asked for with size 600 through mediaServerImageUrl and cropped into a 0.68
        // frame, with the kind glyph passed as its fallback mark.
        RemoteArtwork(
            state.mediaServerImageUrl(item.id, "Primary", item.primaryImageTag, 600),
            item.name,
            Modifier.fillMaxWidth().aspectRatio(0.68f).clip(RoundedCornerShape(2.dp)).background(BelvaLinThemedColor(0x3035536AL)),
            ContentScale.Crop,
            mediaServerKindGlyph(item.kind),
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Plex has no favourites here; its provider says so rather than offering a toggle that fails.
        if (MediaServerClient.capabilities(session).favourites) {
            MediaServerAction(if (favourite) "★  Favourite" else "☆  Add to Favourites", selected = favourite, onClick = onToggleFavourite)
        } else {
            Text("Favourites are not supported by ${session.provider.displayName}.", color = BelvaLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Title, episode line, facts line and genres; a fact the item lacks is simply left out of the
 * joined line.
 */
@Composable
private fun MediaServerDetailsFacts(item: MediaServerMediaItem) {
    Text(item.name, color = BelvaLinColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    // Only for non-series items with a series name: series X, season 1, episode 3 gives X  •
    // S01E03.
    item.seriesName?.takeIf { item.kind != MediaServerMediaKind.SERIES }?.let { seriesName ->
        Text(
            listOfNotNull(seriesName, mediaServerEpisodeLabel(item.seasonNumber, item.episodeNumber)).joinToString("  •  "),
            color = BelvaLinColors.textSecondary,
            fontSize = 12.sp,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
    // A 2019 movie rated 7.26, running 112 minutes and watched gives Movie  •  2019  •  ★ 7.3  •
    // 112 min  •  ✓ Watched. format uses the default locale, so the rating may show a decimal
    // comma.
    val facts = listOfNotNull(
        mediaServerKindLabel(item.kind),
        item.productionYear?.toString(),
        item.communityRating?.let { "★ %.1f".format(it) },
        item.runtimeMinutes?.let { "$it min" },
        if (item.played) "✓ Watched" else null,
    )
    Text(facts.joinToString("  •  "), color = BelvaLinColors.textMuted, fontSize = 11.sp)
    if (item.genres.isNotEmpty()) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(item.genres.joinToString("  •  "), color = BelvaLinColors.textMuted, fontSize = 11.sp)
    }
}

/**
 * A clickable, focusable episode row with thumbnail, progress bar, title, runtime and overview,
 * highlighted while hovered or focused.
 */
@Composable
private fun MediaServerEpisodeRow(state: BelvaLinDesktopState, episode: MediaServerEpisode, onPlay: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    // onFocusChanged sits before focusable so it sees that focus target's changes, and clip
    // precedes background and border so both follow the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x554B7695) else BelvaLinColors.panel)
            .border(1.dp, if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(onClick = onPlay)
            .focusable()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(2.dp)).background(BelvaLinThemedColor(0x3035536AL))) {
            RemoteArtwork(state.mediaServerImageUrl(episode.id, "Primary", episode.primaryImageTag, 400), episode.name, Modifier.fillMaxSize(), ContentScale.Crop, "▶")
            // A watched episode shows no bar even if a resume fraction remains.
            MediaServerProgressBar(if (episode.played) 0f else episode.resumeFraction)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The episode's index number leads its name, as in 4.  Pilot.
            Text("${episode.indexNumber}.  ${episode.name}", color = BelvaLinColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(episode.runtimeMinutes?.let { "$it min" }, if (episode.played) "✓ Watched" else null).joinToString("  •  "),
                color = BelvaLinColors.textMuted,
                fontSize = 10.sp,
            )
            episode.overview?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = BelvaLinColors.textSecondary, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A hub destination card of fixed 92dp height: glyph, title and subtitle; hover or focus brightens
 * it and turns the glyph white.
 */
@Composable
private fun MediaServerHubCard(glyph: String, title: String, subtitle: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    Row(
        modifier = Modifier
            .height(92.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x554B7695) else BelvaLinColors.panel)
            .border(1.dp, if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(glyph, color = if (active) Color.White else BelvaLinColors.brandBlueBright, fontSize = 28.sp)
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(title, color = BelvaLinColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(3.dp))
            Text(subtitle, color = BelvaLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

@Composable
private fun MediaServerLibraryCard(state: BelvaLinDesktopState, library: MediaServerLibrary, onClick: () -> Unit) {
    // Every library type maps to a label, OTHER to the generic Library; the when must cover any
    // new type.
    val type = when (library.type) {
        MediaServerLibraryType.MOVIES -> "Movies"
        MediaServerLibraryType.TV_SHOWS -> "TV Shows"
        MediaServerLibraryType.HOME_VIDEOS -> "Home Videos"
        MediaServerLibraryType.MUSIC_VIDEOS -> "Music Videos"
        MediaServerLibraryType.MIXED -> "Mixed"
        MediaServerLibraryType.OTHER -> "Library"
    }
    // Libraries use 16:9 artwork and the same glyph as their hub card.
    MediaServerArtworkCard(library.name, type, state.mediaServerImageUrl(library.id, "Primary", library.primaryImageTag, 600), "▦", 16f / 9f, onClick)
}

@Composable
private fun MediaServerCollectionCard(state: BelvaLinDesktopState, collection: MediaServerCollection, onClick: () -> Unit) {
    // A null childCount gives no subtitle line, while 12 gives 12 items.
    MediaServerArtworkCard(
        collection.name,
        collection.childCount?.let { "$it items" },
        state.mediaServerImageUrl(collection.id, "Primary", collection.primaryImageTag, 600),
        "▣",
        0.68f,
        onClick,
    )
}

@Composable
private fun MediaServerPlaylistCard(state: BelvaLinDesktopState, playlist: MediaServerPlaylist, onClick: () -> Unit) {
    MediaServerArtworkCard(
        playlist.name,
        playlist.childCount?.let { "$it items" },
        state.mediaServerImageUrl(playlist.id, "Primary", playlist.primaryImageTag, 600),
        "≡",
        0.68f,
        onClick,
    )
}

@Composable
private fun MediaServerResumeCard(state: BelvaLinDesktopState, item: MediaServerResumeItem, onPlay: () -> Unit) {
    // The item's own subtitle wins, and without one the position is shown: 600,000,000 ticks give
    // Resume from 1:00. Image type and tag come from the item, where the other cards always ask
    // for Primary.
    MediaServerArtworkCard(
        item.displayTitle,
        item.displaySubtitle ?: "Resume from ${formatMediaServerTicks(item.playbackPositionTicks)}",
        state.mediaServerImageUrl(item.id, item.imageType, item.imageTag, 600),
        "▶",
        16f / 9f,
        onPlay,
        progress = item.progressFraction,
    )
}

@Composable
private fun MediaServerMediaCard(state: BelvaLinDesktopState, item: MediaServerMediaItem, onClick: () -> Unit) {
    // Items with a series name, other than series themselves, lead with the episode label, as in
    // S02E05  •  the series name; the rest show kind and year, as in Movie  •  2019.
    val subtitle = if (item.seriesName != null && item.kind != MediaServerMediaKind.SERIES) {
        listOfNotNull(mediaServerEpisodeLabel(item.seasonNumber, item.episodeNumber), item.seriesName).joinToString("  •  ")
    } else {
        listOfNotNull(mediaServerKindLabel(item.kind), item.productionYear?.toString()).joinToString("  •  ")
    }
    MediaServerArtworkCard(
        item.name,
        subtitle,
        state.mediaServerImageUrl(item.id, "Primary", item.primaryImageTag, 600),
        mediaServerKindGlyph(item.kind),
        0.68f,
        onClick,
        badge = when {
            // Favourite takes the badge over watched, so a watched favourite shows only the star.
            item.favourite -> "★"
            item.played -> "✓"
            else -> null
        },
        progress = if (item.played) 0f else item.resumeFraction,
    )
}

// Artwork card of the Media Server grids: artwork or its fallback mark, a badge, a progress bar,
// then title and subtitle; highlighted while hovered or focused.
@Composable
private fun MediaServerArtworkCard(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    fallbackMark: String,
    aspectRatio: Float,
    onClick: () -> Unit,
    badge: String? = null,
    progress: Float = 0f,
) {
    // Hover and focus are tracked per card, so the highlight follows only this card; a highlighted
    // card also gets a 2dp border instead of 1dp.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val highlighted = hovered || focused
    Column(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clickable(onClick = onClick)
            .focusable(),
    ) {
        // Artwork, badge and progress bar are stacked in this order, so the badge and bar draw on
        // top of the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x3035536AL))
                .border(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) BelvaLinColors.brandBlueBright else BelvaLinColors.panelBorder,
                    RoundedCornerShape(2.dp),
                ),
        ) {
            RemoteArtwork(imageUrl, title, Modifier.fillMaxSize(), ContentScale.Crop, fallbackMark)
            badge?.let {
                // The badge sits in the top-end corner with padding outside and inside its own
                // background.
                Text(
                    it,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(BelvaLinThemedColor(0xCC101A22L)).padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            MediaServerProgressBar(progress)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(title, color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, color = BelvaLinColors.textMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Extension on BoxScope so it can align itself to the bottom-start of the artwork box it is called
 * in.
 */
@Composable
private fun BoxScope.MediaServerProgressBar(progress: Float) {
    // Zero or negative progress draws nothing.
    if (progress <= 0f) return
    // Progress 0.25 draws a 3dp bar across a quarter of the box width.
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth(progress)
            .height(3.dp)
            .background(BelvaLinColors.brandBlueBright),
    )
}

/**
 * Header row with a Back button, a title cut to one line and a subtitle.
 */
@Composable
private fun MediaServerHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MediaServerAction("‹  Back", onClick = onBack)
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(title, color = BelvaLinColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = BelvaLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

// A button of the Media Server screens; selected ones are tinted, hover and focus brighten it.
@Composable
private fun MediaServerAction(label: String, selected: Boolean = false, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(2.dp))
            .background(
                when {
                    // Hover and focus outrank selected for both fill and border, so a selected
                    // button looks like any other while hovered.
                    active -> BelvaLinThemedColor(0x633E6681)
                    selected -> BelvaLinThemedColor(0x4F355F7A)
                    else -> BelvaLinThemedColor(0x2635536A)
                }
            )
            .border(
                1.dp,
                when {
                    active -> BelvaLinThemedColor(0xBFD8F0FF)
                    selected -> BelvaLinThemedColor(0x8C7FB7DA)
                    else -> BelvaLinThemedColor(0x4F7394AD)
                },
                RoundedCornerShape(2.dp),
            )
            .clickable(onClick = onClick)
            .focusable()
            .height(34.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (active) Color.White else BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Series items read as Show; the when covers every kind, so a new kind needs a label here.
 */
private fun mediaServerKindLabel(kind: MediaServerMediaKind): String =
    when (kind) {
        MediaServerMediaKind.MOVIE -> "Movie"
        MediaServerMediaKind.SERIES -> "Show"
        MediaServerMediaKind.VIDEO -> "Video"
        MediaServerMediaKind.EPISODE -> "Episode"
        MediaServerMediaKind.OTHER -> "Media"
    }

/**
 * Only series get the stacked glyph; every other kind, episodes included, gets the play mark.
 */
private fun mediaServerKindGlyph(kind: MediaServerMediaKind): String =
    if (kind == MediaServerMediaKind.SERIES) "▣" else "▶"

// Season 1, episode 3 gives "S01E03"; without a season number only the episode is named.
private fun mediaServerEpisodeLabel(seasonNumber: Int?, episodeNumber: Int?): String? =
    when {
        // padStart only pads and never cuts, so season 12, episode 105 gives S12E105.
        seasonNumber != null && episodeNumber != null ->
            "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
        episodeNumber != null -> "Episode $episodeNumber"
        else -> null
    }

// 10,000,000 ticks make a second: 45,000,000,000 ticks give "1:15:00", 600,000,000 give "1:00".
private fun formatMediaServerTicks(ticks: Long): String {
    // Integer division drops partial seconds: 15,999,999 ticks are 1 second and give 0:01.
    val seconds = ticks / 10_000_000L
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val rest = seconds % 60
    // Hours appear only when nonzero, with minutes then padded to two digits as in 1:05:00;
    // otherwise minutes stand alone, as in 5:00.
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest) else "%d:%02d".format(minutes, rest)
}

/**
 * Used by the item details, which launch it on their own scope.
 */
private suspend fun toggleMediaServerItemFavourite(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    favourite: MutableState<Boolean>,
    onItemChanged: (MediaServerMediaItem) -> Unit,
) {
    // A failed toggle is swallowed, so neither the flag nor onItemChanged changes.
    runCatching {
        // The copy carries the currently shown flag; the returned Boolean is the new state.
        state.toggleMediaServerFavourite(item.copy(favourite = favourite.value))
    }.onSuccess { updated ->
        favourite.value = updated
        // The item reported upward holds the returned value, not the requested one.
        onItemChanged(item.copy(favourite = updated))
    }
}

/**
 * Series counterpart of the item toggle; it updates only the local flag and reports nothing
 * upward, so a list behind the series keeps its earlier copy.
 */
private suspend fun toggleSeriesFavourite(
    state: BelvaLinDesktopState,
    series: MediaServerMediaItem,
    isFavourite: MutableState<Boolean>,
) {
    // On failure the exception is swallowed and isFavourite stays unchanged.
    runCatching {
        state.toggleMediaServerFavourite(
            series.copy(favourite = isFavourite.value),
        )
    }.onSuccess {
        // The stored value is the one returned by the call, not a local inversion.
        isFavourite.value = it
    }
}

/**
 * Starts at position zero by passing 0 resume ticks.
 */
private suspend fun playMediaServerItemFromStart(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
) {
    state.playMediaServerItem(item, 0L)
}

/**
 * resumeTicks is passed through unchanged as the start position.
 */
private suspend fun playMediaServerItemAtTicks(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    resumeTicks: Long,
) {
    state.playMediaServerItem(item, resumeTicks)
}

/**
 * Forwards the chosen episode with the episodes listed after it, unchanged.
 */
private suspend fun playMediaServerEpisodeRow(
    state: BelvaLinDesktopState,
    seriesName: String,
    episode: MediaServerEpisode,
    followingEpisodes: List<MediaServerEpisode>,
) {
    state.playMediaServerEpisode(seriesName, episode, followingEpisodes)
}
