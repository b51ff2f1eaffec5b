/*
 * Covers the Movies and Series catalogue logic. Searches run over a catalogue the FakeXtreamPanel
 * serves after BelvaLinDesktopState connects to it. Sort and filter tools run over lists built in
 * the test. The names mix upper and lower case on purpose, so every expected order shows that
 * comparisons ignore case.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

/** The Movies and Series catalogue rules: the whole-catalogue search order, and the sort and filter tools. */
class IptvCatalogueTest {
    /**
     * Movie and series names are chosen so that some start with the query, some only contain it,
     * and one contains neither.
     */
    private val panel = FakeXtreamPanel().apply {
        bodies["get_live_categories"] = """[{"category_id":"1","category_name":"News"}]"""
        bodies["get_live_streams"] = """[{"stream_id":101,"name":"BBC One","category_id":"1"}]"""
        bodies["get_vod_categories"] = """[{"category_id":"5","category_name":"Drama"}]"""
        bodies["get_vod_streams"] = """[{"stream_id":1,"name":"Northern Line","category_id":"5"},{"stream_id":2,"name":"the Last Courier","category_id":"5"},
            {"stream_id":3,"name":"Heat","category_id":"5"},{"stream_id":4,"name":"The Lighthouse Cat","category_id":"5"}]"""
        bodies["get_series_categories"] = """[{"category_id":"7","category_name":"Thrillers"}]"""
        bodies["get_series"] = """[{"series_id":11,"name":"Brothers","category_id":"7"},{"series_id":12,"name":"Other Side","category_id":"7"},
            {"series_id":13,"name":"other lives","category_id":"7"},{"series_id":14,"name":"Fargo","category_id":"7"}]"""
    }
    private val state = BelvaLinDesktopState()

    /**
     * The state is closed before the panel, and the IPTV credential store is cleared after each
     * test.
     */
    @AfterEach
    fun close() {
        state.close()
        panel.close()
        WindowsSecureCredentialStore.clear()
    }

    @Test
    fun `a search of the whole catalogue puts names starting with the query first, then the others, each alphabetical and ignoring case`() = runBlocking {
        // The search reads the catalogue the connected state loads, so the connection must succeed
        // first.
        state.connectIptv(panel.url, panel.username, panel.password).getOrThrow()
        val results = mutableStateOf(emptyList<XtreamMovie>())
        val loading = mutableStateOf(false)
        // For "the": the Last Courier and The Lighthouse Cat start with it and sort Last before
        // Lighthouse. Northern Line only contains it and comes after. Heat does not contain it and
        // is left out.
        searchMovies(true, state, results, loading, "the")
        assertEquals(listOf("the Last Courier", "The Lighthouse Cat", "Northern Line"), results.value.map { it.name })
        assertFalse(loading.value)
        // The same order holds for series: other lives before Other Side, then Brothers, with
        // Fargo excluded.
        assertEquals(listOf("other lives", "Other Side", "Brothers"), state.searchSeries("OTHER").map { it.name })
        // A query too short to search clears the earlier results.
        searchMovies(false, state, results, loading, "t")
        assertEquals(emptyList<XtreamMovie>(), results.value)
    }

    /**
     * rating and year are passed as the raw strings a panel could send.
     */
    private fun movie(id: String, name: String, year: String?, rating: String?) = XtreamMovie(id, name, null, "5", null, rating, year)

    @Test
    fun `movies sort by title, year and rating with undated and unrated last, and filter by favourites and progress`() {
        // The ratings and years come in several formats. Rating "8,3/10" sorts as 8.3, between 8.5
        // and 7. Year "Released 1979-05-25" sorts as 1979. Zodiac has neither, so it goes last in
        // every year and rating sort.
        val movies = listOf(movie("1", "heat", "1995", "8,3/10"), movie("2", "Alien", "Released 1979-05-25", "8.5"), movie("3", "Zodiac", null, null), movie("4", "Brick", "2005", "7"))
        fun names(sort: IptvCatalogueSort, filter: IptvCatalogueFilter = IptvCatalogueFilter.ALL) =
            applyMovieCatalogueTools(movies, sort, filter, favouriteIds = setOf("3", "4"), inProgressIds = setOf("1"), watchedIds = setOf("2", "4")).map { it.name }
        // DEFAULT keeps the input order, and the title sorts place "heat" among capitalised names
        // as though it were "Heat".
        assertEquals(listOf("heat", "Alien", "Zodiac", "Brick"), names(IptvCatalogueSort.DEFAULT))
        assertEquals(listOf("Alien", "Brick", "heat", "Zodiac"), names(IptvCatalogueSort.TITLE_ASC))
        assertEquals(listOf("Zodiac", "heat", "Brick", "Alien"), names(IptvCatalogueSort.TITLE_DESC))
        assertEquals(listOf("Brick", "heat", "Alien", "Zodiac"), names(IptvCatalogueSort.NEWEST))
        assertEquals(listOf("Alien", "heat", "Brick", "Zodiac"), names(IptvCatalogueSort.OLDEST))
        assertEquals(listOf("Alien", "heat", "Brick", "Zodiac"), names(IptvCatalogueSort.RATING))
        // A filter keeps the chosen sort's order. Unwatched means not in watchedIds, so heat
        // counts as unwatched even though it is in progress.
        assertEquals(listOf("Zodiac", "Brick"), names(IptvCatalogueSort.DEFAULT, IptvCatalogueFilter.FAVOURITES))
        assertEquals(listOf("heat"), names(IptvCatalogueSort.DEFAULT, IptvCatalogueFilter.IN_PROGRESS))
        assertEquals(listOf("Alien", "Brick"), names(IptvCatalogueSort.TITLE_ASC, IptvCatalogueFilter.WATCHED))
        assertEquals(listOf("heat", "Zodiac"), names(IptvCatalogueSort.DEFAULT, IptvCatalogueFilter.UNWATCHED))
    }

    @Test
    fun `series take their year from the release date`() {
        // Only the release date carries a year. Dark (2017) sorts before Fargo (2014) in NEWEST,
        // and Lost, with no date, goes last.
        val series = listOf(
            XtreamSeries("1", "Dark", null, "7", null, null, "8.7", "2017-12-01", null),
            XtreamSeries("2", "Fargo", null, "7", null, null, null, "2014-04-15", null),
            XtreamSeries("3", "Lost", null, "7", null, null, "8.3", null, null),
        )
        assertEquals(listOf("Dark", "Fargo", "Lost"), applySeriesCatalogueTools(series, IptvCatalogueSort.NEWEST, IptvCatalogueFilter.ALL, emptySet(), emptySet(), emptySet()).map { it.name })
        // The fifth argument is the in-progress set, so IN_PROGRESS keeps only Fargo.
        assertEquals(listOf("Fargo"), applySeriesCatalogueTools(series, IptvCatalogueSort.OLDEST, IptvCatalogueFilter.IN_PROGRESS, emptySet(), setOf("2"), emptySet()).map { it.name })
    }
}
