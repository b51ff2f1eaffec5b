/*
 * Tests BelvaLinIptvStateStore and BelvaLinIptvCategoryStore, which keep favourites, recent
 * channels, progress and category preferences in one JSON file per account under the user home.
 * The file name is the hex SHA-256 of the lowercased "server|username", and one test rebuilds that
 * name to damage the file on purpose. A unique user name per test instance keeps the files of
 * different tests apart. Category preferences and favourites are saved side by side and must not
 * overwrite each other.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Per-account state is kept by server and user name; each test signs in under a name of its own. */
class BelvaLinIptvStateStoreTest {
    /**
     * nanoTime gives each test instance its own account, and with it its own state file.
     */
    private val session = XtreamSession("http://127.0.0.1:8080", "state-${System.nanoTime()}", "pw",
        XtreamAccount(true, "viewer", "Active", null, 0, 1, "http://127.0.0.1:8080"))
    /**
     * Differs only in username, to show that state does not leak between accounts on the same
     * server.
     */
    private val otherAccount = session.copy(username = session.username + "-other")

    private fun stream(id: String) = XtreamStream(id, "Channel $id", null, "1", null, null)

    @Test
    fun `favourites and recent channels are kept per account`() {
        assertTrue(BelvaLinIptvStateStore.toggleFavouriteChannel(session, "101"))
        assertTrue(BelvaLinIptvStateStore.toggleFavouriteMovie(session, "201"))
        assertTrue(BelvaLinIptvStateStore.toggleFavouriteChannel(session, "102"))
        // toggle returns the new membership: true when added, false when removed.
        assertFalse(BelvaLinIptvStateStore.toggleFavouriteChannel(session, "101"))
        assertEquals(setOf("102"), BelvaLinIptvStateStore.loadFavouriteChannelIds(session))
        assertEquals(setOf("201"), BelvaLinIptvStateStore.loadFavouriteMovieIds(session))
        assertEquals(emptySet<String>(), BelvaLinIptvStateStore.loadFavouriteChannelIds(otherAccount))

        (1..16).forEach { BelvaLinIptvStateStore.recordRecentChannel(session, stream("$it")) }
        BelvaLinIptvStateStore.recordRecentChannel(session, stream("5"))
        val recent = BelvaLinIptvStateStore.loadRecentChannels(session)
        assertEquals(listOf("5", "16", "15"), recent.take(3).map { it.id })
        assertEquals(15, recent.size)
        assertEquals(stream("5"), recent.first())
    }

    @Test
    fun `progress and watched state are saved and read back`() {
        val movie = XtreamMovie("201", "Heat", null, "5", "mkv", null, null)
        BelvaLinIptvStateStore.saveMovieProgress(session, movie, positionMs = 5_000, durationMs = 600_000)
        // 5_000 of 600_000 ms is too early to keep as progress, so nothing is stored.
        assertNull(BelvaLinIptvStateStore.loadMovieProgress(session, "201"))
        BelvaLinIptvStateStore.saveMovieProgress(session, movie, positionMs = 150_000, durationMs = 600_000)
        val progress = BelvaLinIptvStateStore.loadMovieProgress(session, "201")!!
        assertTrue(progress.resumable)
        // 150_000 / 600_000 = 0.25.
        assertEquals(0.25f, progress.fraction)
        // 571_000 of 600_000 ms (about 95%) counts as watched.
        BelvaLinIptvStateStore.saveMovieProgress(session, movie, positionMs = 571_000, durationMs = 600_000)
        assertTrue(BelvaLinIptvStateStore.loadAllMovieProgress(session).getValue("201").watched)

        val series = XtreamSeries("301", "Dark", null, "7", null, null, null, null, null)
        val episodes = (1..3).map { XtreamEpisode("40$it", "Episode $it", it, 1, "mkv", null, null, null, null, null) }
        BelvaLinIptvStateStore.saveEpisodeProgress(session, series, episodes[0], positionMs = 60_000, durationMs = 2_700_000)
        // Episode progress records its series id alongside the episode id.
        assertEquals(listOf("401" to "301"), BelvaLinIptvStateStore.loadAllEpisodeProgress(session).map { it.itemId to it.seriesId })
        BelvaLinIptvStateStore.markSeriesWatched(session, series, episodes)
        assertEquals(setOf("301"), BelvaLinIptvStateStore.loadWatchedSeriesIds(session))
        // Marking the series watched writes a watched, non-resumable entry for each of the three
        // episodes.
        assertTrue(BelvaLinIptvStateStore.loadSeriesProgress(session, "301").values.all { it.watched && !it.resumable })
        assertEquals(3, BelvaLinIptvStateStore.loadSeriesProgress(session, "301").size)
        // Unmarking clears the series flag and removes every episode entry.
        BelvaLinIptvStateStore.markSeriesUnwatched(session, "301")
        assertEquals(emptySet<String>(), BelvaLinIptvStateStore.loadWatchedSeriesIds(session))
        assertEquals(emptyMap<String, Any>(), BelvaLinIptvStateStore.loadSeriesProgress(session, "301"))
    }

    @Test
    fun `marking a series of over 100 episodes watched keeps every episode and other series' progress`() {
        val other = XtreamSeries("302", "Lost", null, "7", null, null, null, null, null)
        val pilot = XtreamEpisode("500", "Pilot", 1, 1, "mkv", null, null, null, null, null)
        // Progress on another series, which must survive the bulk mark below.
        BelvaLinIptvStateStore.saveEpisodeProgress(session, other, pilot, positionMs = 60_000, durationMs = 2_700_000)
        val series = XtreamSeries("301", "Dark", null, "7", null, null, null, null, null)
        // The ids "41" to "4120" are all distinct, and 120 goes past the 100 the test name refers
        // to.
        val episodes = (1..120).map { XtreamEpisode("4$it", "Episode $it", it, 1, "mkv", null, null, null, null, null) }
        BelvaLinIptvStateStore.markSeriesWatched(session, series, episodes)
        assertEquals(120, BelvaLinIptvStateStore.loadSeriesProgress(session, "301").values.count { it.watched })
        assertTrue(BelvaLinIptvStateStore.loadEpisodeProgress(session, "500")!!.resumable)
    }

    @Test
    fun `a state file that cannot be read is set aside by the next save, not overwritten`() {
        BelvaLinIptvStateStore.toggleFavouriteChannel(session, "101")
        // Rebuilds the state file name the way the store derives it: hex SHA-256 of the lowercased
        // "server|username".
        val key = "${session.serverUrl}|${session.username}".lowercase().toByteArray()
        val name = MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
        val file = Path.of(System.getProperty("user.home"), ".belvalin-desktop", "state", "iptv_$name.json")
        // Dropping the last three characters leaves JSON that cannot be parsed, like a write cut
        // short.
        val partlyWritten = Files.readString(file).dropLast(3)
        Files.writeString(file, partlyWritten)

        // The next save still succeeds. The damaged content is moved to a ".unreadable" sibling,
        // and the new file holds only 102, so 101 is lost along with the damaged file.
        assertTrue(BelvaLinIptvStateStore.toggleFavouriteChannel(session, "102"))
        assertEquals(partlyWritten, Files.readString(file.resolveSibling("iptv_$name.json.unreadable")))
        assertEquals(setOf("102"), BelvaLinIptvStateStore.loadFavouriteChannelIds(session))
    }

    @Test
    fun `category preferences hide, pin and order categories until reset`() {
        val categories = listOf("News", "Sport", "Films", "Kids", "Music").mapIndexed { index, name -> XtreamCategory("${index + 1}", name) }
        // Category 2 is hidden, 5 is pinned, and 4, 2, 1 are in a set order.
        val preferences = BelvaLinIptvCategoryPreferences(hiddenIds = setOf("2"), pinnedIds = setOf("5"), orderedIds = listOf("4", "2", "1"))
        BelvaLinIptvCategoryStore.save(session = session, section = BelvaLinIptvCategorySection.LIVE_TV, preferences = preferences)
        BelvaLinIptvCategoryStore.save(session = session, section = BelvaLinIptvCategorySection.MOVIES, preferences = preferences)
        // Saved after the category preferences, to show that the two kinds of data do not
        // overwrite each other.
        BelvaLinIptvStateStore.toggleFavouriteChannel(session, "101")

        val loaded = BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV)
        assertEquals(preferences, loaded)
        // Pinned 5 comes first, then the set order 4 and 1 with hidden 2 skipped, then the
        // unlisted category 3 last.
        assertEquals(listOf("Music", "Kids", "News", "Films"), applyBelvaLinIptvCategoryPreferences(categories, loaded).map { it.name })
        // A section that was never saved loads as empty preferences.
        assertEquals(BelvaLinIptvCategoryPreferences(), BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.SERIES))

        // Reset clears only LIVE_TV; the MOVIES preferences and the favourites stay.
        BelvaLinIptvCategoryStore.resetSection(session, BelvaLinIptvCategorySection.LIVE_TV)
        assertEquals(BelvaLinIptvCategoryPreferences(), BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV))
        assertEquals(preferences, BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.MOVIES))
        assertEquals(setOf("101"), BelvaLinIptvStateStore.loadFavouriteChannelIds(session))
    }
}
