/*
 * Drives BelvaLinDesktopState the way the screens do, against a FakeXtreamPanel seeded with three
 * live, two movie and one series category. Every state is built through newState, so the AfterEach
 * hook can close it even when an assertion fails partway. connected() signs a state in and throws
 * on failure, which lets the tests chain or nest connections. The credential store is wiped before
 * each test, so saved-account checks start from an empty store. Player position is set by writing
 * straight into the engine's private stateHolder through reflection, and the state then reads it
 * as if the player had reported it.
 */
package uk.co.belvalin.desktop.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.core.BelvaLinDesktopState.Companion.CONTINUE_WATCHING_MOVIES_ID
import uk.co.belvalin.desktop.core.BelvaLinDesktopState.Companion.FAVOURITE_MOVIES_ID
import uk.co.belvalin.desktop.core.BelvaLinDesktopState.Companion.FAVOURITE_SERIES_ID
import uk.co.belvalin.desktop.core.BelvaLinDesktopState.Companion.FavouriteChannelsCategoryId
import uk.co.belvalin.desktop.core.BelvaLinDesktopState.Companion.RecentChannelsCategoryId
import uk.co.belvalin.desktop.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.player.PlayerState
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

/** The state as the screens drive it, against an Xtream panel on 127.0.0.1; accounts are kept on the DPAPI stand-in. */
class BelvaLinDesktopStateTest {
    /**
     * A fresh panel per test instance: live category 1 holds streams 101 to 103, category 2 holds
     * 201 and category 3 holds 301.
     */
    private val panel = FakeXtreamPanel().catalogue()
    /**
     * Collects every state made by newState so close() can release each one after the test.
     */
    private val states = mutableListOf<BelvaLinDesktopState>()

    /**
     * Bodies are keyed by action alone, so a request carrying a category_id still gets the whole
     * list; the per-category results asserted below depend on the state narrowing the list by
     * category_id.
     */
    private fun FakeXtreamPanel.catalogue() = apply {
        bodies["get_live_categories"] = """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"},
            {"category_id":"3","category_name":"Kids"}]"""
        bodies["get_live_streams"] = """[{"stream_id":101,"name":"BBC One","category_id":"1"},{"stream_id":102,"name":"ITV","category_id":"1"},
            {"stream_id":103,"name":"Channel 4","category_id":"1"},{"stream_id":201,"name":"Sky Sports","category_id":"2"},
            {"stream_id":301,"name":"CBeebies","category_id":"3"}]"""
        bodies["get_vod_categories"] = """[{"category_id":"5","category_name":"Drama"},{"category_id":"6","category_name":"Comedy"}]"""
        bodies["get_vod_streams"] = """[{"stream_id":501,"name":"Heat","category_id":"5","container_extension":"mkv"},
            {"stream_id":502,"name":"Ronin","category_id":"5"},{"stream_id":601,"name":"Airplane","category_id":"6"}]"""
        bodies["get_series_categories"] = """[{"category_id":"7","category_name":"Thrillers"}]"""
        bodies["get_series"] = """[{"series_id":701,"name":"Dark","category_id":"7"},{"series_id":702,"name":"Fargo","category_id":"7"}]"""
    }

    /**
     * Always use this rather than the constructor, or the state is never closed.
     */
    private fun newState() = BelvaLinDesktopState().also(states::add)

    /**
     * The defaults give a new state on the shared panel. It returns the same state, so
     * connected(connected(to = other)) signs one state into other and then into panel.
     */
    private suspend fun connected(state: BelvaLinDesktopState = newState(), to: FakeXtreamPanel = panel) =
        state.apply { connectIptv(to.url, to.username, to.password).getOrThrow() }

    /** Stands in for mpv's once-a-second position report, which needs a window to play in. */
    @Suppress("UNCHECKED_CAST")
    private fun BelvaLinDesktopState.mpvReports(positionMs: Long) {
        // Reads the private field by its name; if the field is renamed or its type changes, the
        // lookup or the cast fails with an exception.
        val holder = WindowsMpvPlayerEngine::class.java.getDeclaredField("stateHolder").apply { isAccessible = true }
            .get(playerEngine) as MutableState<PlayerState>
        // Marks the player PLAYING at the given position, which is the value the state saves as
        // progress on stop or on moving to the next episode.
        holder.value = holder.value.copy(status = PlayerStatus.PLAYING, positionMs = positionMs)
    }

    /**
     * The store outlives each state, so without this, accounts saved in one test would appear in
     * the next.
     */
    @BeforeEach
    fun forgetAccounts() = WindowsSecureCredentialStore.clear()

    @AfterEach
    fun close() {
        // States close before the panel, so nothing is still talking to the server when it shuts
        // down.
        states.forEach(BelvaLinDesktopState::close)
        panel.close()
    }

    @Test
    fun `connecting loads the catalogue and saves the account, while a wrong password or a second connect changes nothing`() = runBlocking {
        val state = newState()
        // The first connect is launched without being awaited, so that a second connect can be
        // started while it is still in flight.
        val first = launch { state.connectIptv(panel.url, panel.username, panel.password, displayName = "Home") }
        // runBlocking runs on one thread, so yield lets the launched connect run until it suspends
        // on the network; the next connect then finds one already under way and must fail.
        yield()
        assertTrue(state.connectIptv(panel.url, panel.username, panel.password).isFailure)
        first.join()
        assertEquals(panel.username, state.iptvSession?.username)
        // With no saved selection, the first server category ("1") is selected and only its three
        // streams are shown.
        assertEquals(listOf("1", "2", "3"), state.iptvCategories.map { it.id })
        assertEquals("1", state.selectedIptvCategoryId)
        assertEquals(listOf("BBC One", "ITV", "Channel 4"), state.liveStreams.map { it.name })
        val saved = state.savedIptvAccounts.single()
        assertEquals("Home", state.iptvAccountLabel(saved))
        assertEquals(saved.id, state.activeIptvAccountId)
        assertEquals(saved.id, WindowsSecureCredentialStore.loadCredentials()?.id)

        // A rejected sign-in must leave the earlier session, the loaded streams and the saved
        // accounts exactly as they were.
        assertTrue(state.connectIptv(panel.url, panel.username, "wrong").isFailure)
        assertEquals("The IPTV server rejected those credentials.", state.iptvError)
        assertEquals(panel.password, state.iptvSession?.password)
        assertEquals(3, state.liveStreams.size)
        assertEquals(listOf(saved), state.savedIptvAccounts)
    }

    @Test
    fun `saved accounts are restored at start, switched, removed and disconnected`() = runBlocking {
        FakeXtreamPanel().catalogue().use { other ->
            connected(connected(to = other))
            val restored = newState()
            // A new state reads the session from the store, then loads the catalogue for the
            // active account (panel).
            restored.restoreIptvSession()
            restored.refreshIptvIfNeededAfterRestore()
            assertEquals(panel.username, restored.iptvSession?.username)
            assertEquals(listOf("BBC One", "ITV", "Channel 4"), restored.liveStreams.map { it.name })
            // Account ids are matched by username, because each panel has its own name.
            val (otherId, panelId) = listOf(other, panel).map { p -> restored.savedIptvAccounts.single { it.username == p.username }.id }

            restored.switchIptvAccount(otherId).getOrThrow()
            assertEquals(other.username, restored.iptvSession?.username)
            assertEquals(otherId, WindowsSecureCredentialStore.loadActiveAccountId())

            // Removing the active account falls back to the one that is left.
            restored.removeIptvAccount(otherId).getOrThrow()
            assertEquals(panel.username, restored.iptvSession?.username)
            assertEquals(listOf(panelId), restored.savedIptvAccounts.map { it.id })
            assertEquals(panelId, restored.activeIptvAccountId)

            restored.disconnectIptv()
            assertNull(restored.iptvSession)
            // The three lists are joined so that a single comparison proves the streams, the saved
            // accounts and the store are all empty.
            assertEquals(emptyList<Any>(), restored.liveStreams + restored.savedIptvAccounts + WindowsSecureCredentialStore.loadAllCredentials())
        }
    }

    @Test
    fun `categories are browsed with favourites and continue watching, and favourites outlive the state`() = runBlocking {
        val state = connected()
        state.selectIptvCategory("2")
        // Category 2 has only stream 201, so single() picks it.
        state.toggleChannelFavourite(state.liveStreams.single())
        // The favourites pseudo-category is expected ahead of the server categories once a
        // favourite exists.
        assertEquals(listOf(FavouriteChannelsCategoryId, "1", "2", "3"), state.liveCategoriesForDisplay.map { it.id })
        state.selectIptvCategory(FavouriteChannelsCategoryId)
        assertEquals(listOf("Sky Sports"), state.liveStreams.map { it.name })

        state.selectMovieCategory("6")
        state.toggleMovieFavourite(state.movies.single())
        state.selectMovieCategory(FAVOURITE_MOVIES_ID)
        assertEquals(listOf("Airplane"), state.movies.map { it.name })
        // Destructures the first two movies in panel order: 501 and then 502.
        val (heat, ronin) = state.allMovies()
        BelvaLinIptvStateStore.saveMovieProgress(state.iptvSession!!, heat, positionMs = 60_000, durationMs = 6_000_000)
        // The short pause gives the second save a later timestamp, so continue-watching, which is
        // newest first, lists 502 before 501.
        Thread.sleep(5)
        BelvaLinIptvStateStore.saveMovieProgress(state.iptvSession!!, ronin, positionMs = 60_000, durationMs = 6_000_000)
        state.selectMovieCategory(CONTINUE_WATCHING_MOVIES_ID)
        assertEquals(listOf("Ronin", "Heat"), state.movies.map { it.name })

        state.selectSeriesCategory("7")
        // last() is series 702.
        state.toggleSeriesFavourite(state.series.last())
        state.selectSeriesCategory(FAVOURITE_SERIES_ID)
        assertEquals(listOf("Fargo"), state.series.map { it.name })

        // A second state on the same panel must read the favourites and the last selected movie
        // and series categories back from the per-account store.
        val next = connected()
        assertEquals(listOf(setOf("201"), setOf("601"), setOf("702")), listOf(next.favouriteChannelIds, next.favouriteMovieIds, next.favouriteSeriesIds))
        assertEquals(CONTINUE_WATCHING_MOVIES_ID, next.selectedMovieCategoryId)
        assertEquals(listOf("Ronin", "Heat"), next.movies.map { it.name })
        assertEquals(FAVOURITE_SERIES_ID, next.selectedSeriesCategoryId)
    }

    @Test
    fun `live categories are hidden, moved, pinned and reset`() = runBlocking {
        val state = connected()
        val live = BelvaLinIptvCategorySection.LIVE_TV
        // Hiding the selected category moves the selection to the next visible one, "2", and loads
        // its single stream.
        state.setCategoryHidden(live, "1", hidden = true)
        assertEquals(listOf("2", "3"), state.iptvCategories.map { it.id })
        assertEquals("2", state.selectedIptvCategoryId)
        assertEquals(listOf("Sky Sports"), state.liveStreams.map { it.name })
        // A step of -5 goes past the start and is held at the first position, so the order becomes
        // 3, 2.
        state.moveCategory(live, "3", direction = -5)
        assertEquals(listOf("3", "2"), state.iptvCategories.map { it.id })
        // A pinned category goes ahead of the moved ones.
        state.setCategoryPinned(live, "2", pinned = true)
        assertEquals(listOf("2", "3"), state.iptvCategories.map { it.id })
        // Reset drops hidden, moved and pinned settings together, bringing back the server order.
        state.resetCategorySection(live)
        assertEquals(listOf("1", "2", "3"), state.iptvCategories.map { it.id })
    }

    @Test
    fun `a live channel opens with its fallback, is recorded as recent, and channel up and down wrap`() = runBlocking {
        val state = connected()
        // Destructures the first and third streams of category 1 (101 and 103).
        val (bbc, _, channel4) = state.liveStreams
        state.playLive(channel4)
        val request = state.playbackSession!!.request
        // The password "pa ss/1" is percent-encoded inside the path, with the space as %20 and the
        // slash as %2F, so that it stays one path segment.
        assertEquals("${panel.url}/live/${panel.username}/pa%20ss%2F1/103.ts", request.url)
        // The single fallback is the same URL with m3u8 in place of ts.
        assertEquals(listOf(request.url.removeSuffix("ts") + "m3u8"), request.fallbackUrls)
        assertEquals(12_000L, request.startupTimeoutMs)
        assertEquals(PlayerStatus.LOADING to "Channel 4", state.playerEngine.state.let { it.status to it.title })
        state.selectIptvCategory(RecentChannelsCategoryId)
        assertEquals(listOf("Channel 4"), state.liveStreams.map { it.name })

        state.selectIptvCategory("1")
        // 103 is last in category 1, so stepping +1 wraps round to 101.
        state.switchLiveChannel(1)
        assertEquals(bbc, state.activeLiveStream)
        assertEquals(DesktopPlaybackPresentation.PLAYER, state.playbackPresentation)
        // Stepping -1 from 101 wraps back to 103.
        state.switchLiveChannel(-1)
        assertEquals("Channel 4", state.playerEngine.state.title)
        // Goes back to the channel played before the current one (101), which is why 101 then
        // heads the recent list ahead of 103.
        state.returnToPreviousLiveChannel()
        assertEquals("101", state.playbackSession?.mediaId)
        assertEquals(listOf("101", "103"), state.recentChannels.map { it.id })
    }

    @Test
    fun `playback stays open in the preview after the player and closes when it stops`() = runBlocking {
        val state = connected()
        assertFalse(state.playbackOpen)
        state.playLive(state.liveStreams.first(), openPlayer = true)
        // Leaving the player for a live stream keeps playback open in the preview; only
        // stopPlayback closes it.
        state.exitPlayerToUi()
        assertTrue(state.playbackOpen)
        state.stopPlayback()
        assertFalse(state.playbackOpen)
    }

    @Test
    fun `while Live TV is open the guide of its channels is fetched again each interval, until the loop stops`() = runBlocking {
        val state = connected()
        // The listing runs from ten minutes before now to ten minutes after, so it counts as
        // current. The title is sent in the encoded form the panel format uses.
        val now = System.currentTimeMillis() / 1000L
        panel.bodies["get_simple_data_table"] = """{"epg_listings":[{"title":"TmV3cw==","start_timestamp":"${now - 600}","stop_timestamp":"${now + 600}"}]}"""
        val screen = CoroutineScope(Dispatchers.Default)
        state.startIptvLiveTvPrefetchLoop(screen, intervalMs = 50)
        // The second start, made while the loop is running, must not launch a second loop; this is
        // checked below by counting one child job.
        state.startIptvLiveTvPrefetchLoop(screen, intervalMs = 50)
        // Waiting for two fetches of stream 103 shows at least two rounds have run. The timeout
        // stops a broken loop from hanging the test.
        withTimeout(10_000) { while (panel.requests.count { it == "get_simple_data_table:103" } < 2) delay(20) }
        assertEquals(1, screen.coroutineContext.job.children.count())
        // Only the channels of the shown category, 1, are fetched.
        assertEquals(setOf("101", "102", "103"), panel.requests.filter { it.startsWith("get_simple_data_table:") }.map { it.substringAfter(':') }.toSet())

        state.stopIptvLiveTvPrefetchLoop()
        // Joins the loop's job so that no request is still in flight when the count is taken.
        screen.coroutineContext.job.children.forEach { it.join() }
        val requests = panel.requests.size
        // 300 ms covers six intervals; the count must not change once the loop has stopped.
        delay(300)
        assertEquals(requests, panel.requests.size)
        screen.cancel()
    }

    @Test
    fun `a movie resumes from saved progress and saves it on stop, and the next episode follows`() = runBlocking {
        val state = connected()
        val heat = state.allMovies().first()
        // Saves progress at 600_000 out of 7_200_000 ms, far enough in to be resumable.
        BelvaLinIptvStateStore.saveMovieProgress(state.iptvSession!!, heat, positionMs = 600_000, durationMs = 7_200_000)
        state.playMovie(heat, state.movieProgress(heat.id)!!.positionMs, durationText = "2:00:00")
        // "2:00:00" parses to 7_200_000 ms. The extension mkv comes from the movie's
        // container_extension.
        assertEquals(600_000L, state.playbackSession!!.request.startPositionMs)
        assertTrue(state.playbackSession!!.request.url.endsWith("/movie/${panel.username}/pa%20ss%2F1/501.mkv"))
        assertEquals(7_200_000L, state.playerEngine.state.durationMs)
        state.mpvReports(positionMs = 1_800_000)
        // Unlike live playback, leaving a movie ends the session and saves the position the player
        // last reported.
        state.exitPlayerToUi()
        assertNull(state.playbackSession)
        assertEquals(1_800_000L, state.movieProgress(heat.id)?.positionMs)

        // Builds episodes 801 and 802, season 1, numbered 1 and 2.
        val episodes = (1..2).map { XtreamEpisode("80$it", "Episode $it", it, 1, "mkv", null, null, "45:00", null, null) }
        // The list is passed in reverse, yet the next episode is still 802, so the order must come
        // from the episode numbers, not from the list.
        state.playEpisode(state.allSeries().first(), episodes.reversed(), episodes[0], startPositionMs = 0)
        state.mpvReports(positionMs = 120_000)
        // Moving on saves the current episode's 120_000 ms before 802 starts.
        state.playNextEpisode()
        assertEquals("802", state.playbackSession?.episode?.id)
        // The subtitle joins the series name with the season and episode, each padded to two
        // digits.
        assertEquals("Dark • S01E02", state.playbackSession?.subtitle)
        assertEquals(120_000L, state.episodeProgress("801")?.positionMs)
    }

    @Test
    fun `settings updaters persist into a new state`() {
        val state = newState()
        // LAST_USED, with TV_GUIDE remembered as the last section, resolves to LIVE_TV in a new
        // state.
        state.updateStartupDestination(BelvaLinStartupDestination.LAST_USED)
        state.rememberLastUsedSection(BelvaLinSection.TV_GUIDE)
        state.updateDisplayDensity(BelvaLinDisplayDensityPreference.COMPACT)
        // The second SERIES is dropped and the missing entries are added after the given ones, so
        // MOVIES comes third.
        state.updateHomeDestinationOrder(listOf(BelvaLinHomeDestination.SERIES, BelvaLinHomeDestination.LIVE_TV, BelvaLinHomeDestination.SERIES))
        // 5_000 is read back as 3_000 in the new state, so the stored delay is capped.
        state.updateLivePreviewDelayMs(5_000)

        val next = newState()
        assertEquals(BelvaLinStartupDestination.LAST_USED to BelvaLinStartupDestination.LIVE_TV,
            next.startupDestination to next.resolvedStartupDestination())
        assertEquals(BelvaLinDisplayDensityPreference.COMPACT, next.displayDensity)
        assertEquals(listOf(BelvaLinHomeDestination.SERIES, BelvaLinHomeDestination.LIVE_TV, BelvaLinHomeDestination.MOVIES),
            next.homeDestinationOrder.take(3))
        assertEquals(BelvaLinHomeDestination.entries.toSet(), next.homeDestinationOrder.toSet())
        assertEquals(3_000L, next.livePreviewDelayMs)
    }
}
