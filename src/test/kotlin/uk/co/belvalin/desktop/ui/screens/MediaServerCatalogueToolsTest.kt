/*
 * Pins down how applyMediaServerCatalogueTools trims and matches the query, filters on played,
 * position and favourite, and orders items for each IptvCatalogueSort, using four fixed items
 * whose years, ratings and added dates differ just enough to separate every sort.
 */
package uk.co.belvalin.desktop.ui.screens

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaKind

/** The query, filter and sort of the Media Server items browser. */
class MediaServerCatalogueToolsTest {
    /**
     * Builds a movie whose name fills the first two fields, leaving only the fields these tests
     * vary.
     */
    private fun item(
        name: String,
        year: Int? = null,
        rating: Double? = null,
        added: Long? = null,
        played: Boolean = false,
        position: Long = 0L,
        favourite: Boolean = false,
        genres: List<String> = emptyList(),
        seriesName: String? = null,
    ) = MediaServerMediaItem(
        name, name, MediaServerMediaKind.MOVIE, null, year, rating, 100L, null, null,
        played, position, favourite, genres, seriesName, dateAddedEpochSeconds = added,
    )

    private val harbour = item("Harbour", year = 2019, rating = 7.2, added = 5, genres = listOf("Drama"), favourite = true)
    private val signal = item("Signal", year = 2021, rating = 7.8, added = 1, played = true, position = 40L)
    /**
     * Lowercase, so the title sort shows whether case is ignored.
     */
    private val orbit = item("orbit", year = 2021, added = 9, position = 40L, seriesName = "Space Drama")
    /**
     * No year and no date added, but a low rating, so it tests where missing values fall.
     */
    private val undated = item("Attic", rating = 0.5)
    private val all = listOf(harbour, signal, orbit, undated)

    private fun names(query: String = "", sort: IptvCatalogueSort = IptvCatalogueSort.DEFAULT, filter: IptvCatalogueFilter = IptvCatalogueFilter.ALL) =
        applyMediaServerCatalogueTools(all, query, sort, filter).map { it.name }

    @Test
    fun `the query matches name, series name or genre, and the filters follow played, position and favourite`() {
        // The query is trimmed and case-insensitive: Harbour matches on its genre, orbit on its
        // series name.
        assertEquals(listOf("Harbour", "orbit"), names("  drama "))
        assertEquals(listOf("Signal"), names("SIG"))
        // Signal also has position 40 but is played, so only orbit counts as in progress.
        assertEquals(listOf("orbit"), names(filter = IptvCatalogueFilter.IN_PROGRESS))
        assertEquals(listOf("Signal"), names(filter = IptvCatalogueFilter.WATCHED))
        // Everything not played counts, including orbit despite its saved position.
        assertEquals(listOf("Harbour", "orbit", "Attic"), names(filter = IptvCatalogueFilter.UNWATCHED))
        assertEquals(listOf("Harbour"), names(filter = IptvCatalogueFilter.FAVOURITES))
    }

    @Test
    fun `sorts put missing years and ratings last and break year ties by the date added`() {
        // DEFAULT keeps the input order.
        assertEquals(listOf("Harbour", "Signal", "orbit", "Attic"), names())
        // Case is ignored, so "orbit" comes before "Signal".
        assertEquals(listOf("Attic", "Harbour", "orbit", "Signal"), names(sort = IptvCatalogueSort.TITLE_ASC))
        // Signal and orbit share 2021, so the later date added (orbit, 9 against 1) goes first;
        // Attic has no year and goes last.
        assertEquals(listOf("orbit", "Signal", "Harbour", "Attic"), names(sort = IptvCatalogueSort.NEWEST))
        // The same tie is broken oldest added first, so Signal (1) precedes orbit (9), and Attic
        // stays last.
        assertEquals(listOf("Harbour", "Signal", "orbit", "Attic"), names(sort = IptvCatalogueSort.OLDEST))
        // Attic's 0.5 still ranks above orbit, which has no rating.
        assertEquals(listOf("Signal", "Harbour", "Attic", "orbit"), names(sort = IptvCatalogueSort.RATING))
    }
}
