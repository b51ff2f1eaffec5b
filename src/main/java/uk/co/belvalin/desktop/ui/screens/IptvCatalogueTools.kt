/*
 * Filters and sorts lists of movies, series and media-server items, and draws the Sort and Filter
 * dropdown buttons that choose how. The caller keeps the chosen IptvCatalogueSort and
 * IptvCatalogueFilter, shows them through the two controls and passes them to the matching apply
 * function to get the list to display. Both controls share one private dropdown that works on
 * option indexes and maps them back to enum entries. IPTV items get their favourite, in-progress
 * and watched state from id sets, while media-server items carry it on each item.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Filtering runs before sorting. Only watchedIds decides UNWATCHED, so a movie that is in
 * inProgressIds but not in watchedIds shows under both IN_PROGRESS and UNWATCHED.
 */
internal fun applyMovieCatalogueTools(
    items: List<XtreamMovie>,
    sort: IptvCatalogueSort,
    filter: IptvCatalogueFilter,
    favouriteIds: Set<String>,
    inProgressIds: Set<String>,
    watchedIds: Set<String>
): List<XtreamMovie> {
    val filtered = items.filter { movie ->
        when (filter) {
            IptvCatalogueFilter.ALL -> true
            IptvCatalogueFilter.FAVOURITES -> movie.id in favouriteIds
            IptvCatalogueFilter.IN_PROGRESS -> movie.id in inProgressIds
            IptvCatalogueFilter.WATCHED -> movie.id in watchedIds
            IptvCatalogueFilter.UNWATCHED -> movie.id !in watchedIds
        }
    }
    // DEFAULT keeps the incoming order. Title sorts compare lowercased names so letter case does
    // not split the order, and Kotlin's sorts are stable, so equal titles keep their input order.
    return when (sort) {
        IptvCatalogueSort.DEFAULT -> filtered
        IptvCatalogueSort.TITLE_ASC -> filtered.sortedBy { it.name.lowercase() }
        IptvCatalogueSort.TITLE_DESC -> filtered.sortedByDescending { it.name.lowercase() }
        // A year text with no 19xx or 20xx run gets Int.MIN_VALUE and sorts after every dated
        // movie. OLDEST uses Int.MAX_VALUE, so undated movies come last in both directions. Equal
        // years fall back to ascending title.
        IptvCatalogueSort.NEWEST -> filtered.sortedWith(compareByDescending<XtreamMovie> { catalogueYear(it.year) ?: Int.MIN_VALUE }.thenBy { it.name.lowercase() })
        IptvCatalogueSort.OLDEST -> filtered.sortedWith(compareBy<XtreamMovie> { catalogueYear(it.year) ?: Int.MAX_VALUE }.thenBy { it.name.lowercase() })
        // An unparsable rating counts as -1.0. The parser reads only unsigned numbers, so unrated
        // movies sort below all rated ones, for example 8.1, then 7.5, then unrated.
        IptvCatalogueSort.RATING -> filtered.sortedWith(compareByDescending<XtreamMovie> { catalogueRating(it.rating) ?: -1.0 }.thenBy { it.name.lowercase() })
    }
}

/**
 * Follows the same rules as the movie version, but NEWEST and OLDEST read the year from
 * releaseDate.
 */
internal fun applySeriesCatalogueTools(
    items: List<XtreamSeries>,
    sort: IptvCatalogueSort,
    filter: IptvCatalogueFilter,
    favouriteIds: Set<String>,
    inProgressIds: Set<String>,
    watchedIds: Set<String>
): List<XtreamSeries> {
    val filtered = items.filter { series ->
        when (filter) {
            IptvCatalogueFilter.ALL -> true
            IptvCatalogueFilter.FAVOURITES -> series.id in favouriteIds
            IptvCatalogueFilter.IN_PROGRESS -> series.id in inProgressIds
            IptvCatalogueFilter.WATCHED -> series.id in watchedIds
            IptvCatalogueFilter.UNWATCHED -> series.id !in watchedIds
        }
    }
    return when (sort) {
        IptvCatalogueSort.DEFAULT -> filtered
        IptvCatalogueSort.TITLE_ASC -> filtered.sortedBy { it.name.lowercase() }
        IptvCatalogueSort.TITLE_DESC -> filtered.sortedByDescending { it.name.lowercase() }
        IptvCatalogueSort.NEWEST -> filtered.sortedWith(compareByDescending<XtreamSeries> { catalogueYear(it.releaseDate) ?: Int.MIN_VALUE }.thenBy { it.name.lowercase() })
        IptvCatalogueSort.OLDEST -> filtered.sortedWith(compareBy<XtreamSeries> { catalogueYear(it.releaseDate) ?: Int.MAX_VALUE }.thenBy { it.name.lowercase() })
        IptvCatalogueSort.RATING -> filtered.sortedWith(compareByDescending<XtreamSeries> { catalogueRating(it.rating) ?: -1.0 }.thenBy { it.name.lowercase() })
    }
}

/**
 * Adds a text query. The favourite, played and position state comes from each item, not from id
 * sets.
 */
internal fun applyMediaServerCatalogueTools(
    items: List<MediaServerMediaItem>,
    query: String,
    sort: IptvCatalogueSort,
    filter: IptvCatalogueFilter
): List<MediaServerMediaItem> {
    // A blank query after trimming keeps every item. Otherwise a case-insensitive substring match
    // on the name, the series name or any genre keeps the item, so "drama" keeps an item whose
    // only match is the genre "Drama".
    val cleanedQuery = query.trim()
    val filtered = items
        .asSequence()
        .filter { item ->
            cleanedQuery.isBlank() ||
                item.name.contains(cleanedQuery, ignoreCase = true) ||
                item.seriesName?.contains(cleanedQuery, ignoreCase = true) == true ||
                item.genres.any { it.contains(cleanedQuery, ignoreCase = true) }
        }
        .filter { item ->
            when (filter) {
                IptvCatalogueFilter.ALL -> true
                IptvCatalogueFilter.FAVOURITES -> item.favourite
                // An item with a saved position that is already marked played does not count as in
                // progress.
                IptvCatalogueFilter.IN_PROGRESS -> !item.played && item.playbackPositionTicks > 0L
                IptvCatalogueFilter.WATCHED -> item.played
                IptvCatalogueFilter.UNWATCHED -> !item.played
            }
        }
        .toList()
    return when (sort) {
        IptvCatalogueSort.DEFAULT -> filtered
        IptvCatalogueSort.TITLE_ASC -> filtered.sortedBy { it.name.lowercase() }
        IptvCatalogueSort.TITLE_DESC -> filtered.sortedByDescending { it.name.lowercase() }
        // Production year decides first, then the later date added, then title. Missing values
        // take the lowest number, so they fall to the end. In OLDEST, missing values take the
        // highest number, so they end up last there too.
        IptvCatalogueSort.NEWEST -> filtered.sortedWith(
            compareByDescending<MediaServerMediaItem> { it.productionYear ?: Int.MIN_VALUE }
                .thenByDescending { it.dateAddedEpochSeconds ?: Long.MIN_VALUE }
                .thenBy { it.name.lowercase() }
        )
        IptvCatalogueSort.OLDEST -> filtered.sortedWith(
            compareBy<MediaServerMediaItem> { it.productionYear ?: Int.MAX_VALUE }
                .thenBy { it.dateAddedEpochSeconds ?: Long.MAX_VALUE }
                .thenBy { it.name.lowercase() }
        )
        IptvCatalogueSort.RATING -> filtered.sortedWith(
            compareByDescending<MediaServerMediaItem> { it.communityRating ?: -1.0 }
                .thenBy { it.name.lowercase() }
        )
    }
}

/**
 * Returns the first 19xx or 20xx run in the text. For example, "2019-05-01" gives 2019. Null,
 * blank or text with no such run gives null.
 */
private fun catalogueYear(value: String?): Int? =
    value?.takeIf { it.isNotBlank() }
        ?.let { Regex("(19|20)\\d{2}").find(it)?.value?.toIntOrNull() }

/**
 * Takes the first number, with an optional dot or comma decimal part, and turns the comma into a
 * dot. So "7,5/10" yields 7.5, "8" yields 8.0 and text without a digit yields null.
 */
private fun catalogueRating(value: String?): Double? =
    value?.takeIf { it.isNotBlank() }
        ?.let { Regex("\\d+(?:[.,]\\d+)?").find(it)?.value?.replace(',', '.')?.toDoubleOrNull() }

@Composable
internal fun IptvCatalogueSortControl(
    value: IptvCatalogueSort,
    onSelected: (IptvCatalogueSort) -> Unit
) {
    // Options are built from entries in declaration order, so the selected index and the index
    // passed back both map straight to IptvCatalogueSort.entries. Any sort other than DEFAULT
    // marks the button active.
    IptvCatalogueToolDropdown(
        title = "Sort",
        value = value.shortName,
        active = value != IptvCatalogueSort.DEFAULT,
        options = IptvCatalogueSort.entries.map { it.displayName },
        selectedIndex = IptvCatalogueSort.entries.indexOf(value),
        onSelected = { onSelected(IptvCatalogueSort.entries[it]) }
    )
}

@Composable
internal fun IptvCatalogueFilterControl(
    value: IptvCatalogueFilter,
    onSelected: (IptvCatalogueFilter) -> Unit
) {
    // Uses the same index mapping over IptvCatalogueFilter.entries. Any filter other than ALL
    // marks the button active.
    IptvCatalogueToolDropdown(
        title = "Filter",
        value = value.shortName,
        active = value != IptvCatalogueFilter.ALL,
        options = IptvCatalogueFilter.entries.map { it.displayName },
        selectedIndex = IptvCatalogueFilter.entries.indexOf(value),
        onSelected = { onSelected(IptvCatalogueFilter.entries[it]) }
    )
}

/**
 * Shows a compact button labelled "title: value". Clicking it opens a menu of options, and
 * choosing one reports its index. The open state lives only in this composable.
 */
@Composable
private fun IptvCatalogueToolDropdown(
    title: String,
    value: String,
    active: Boolean,
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()

    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .height(34.dp)
                .hoverable(interactionSource)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    when {
                        // Hover takes precedence over the active state, so an active button still
                        // shows the hover colour under the pointer. The border uses the same
                        // order.
                        hovered -> BelvaLinThemedColor(0x633E6681)
                        active -> BelvaLinThemedColor(0x4F355F7A)
                        else -> BelvaLinThemedColor(0x2635536A)
                    }
                )
                .border(
                    1.dp,
                    when {
                        hovered -> BelvaLinThemedColor(0xBFD8F0FF)
                        active -> BelvaLinThemedColor(0x8C7FB7DA)
                        else -> BelvaLinThemedColor(0x4F7394AD)
                    },
                    RoundedCornerShape(2.dp)
                )
                .clickable { expanded = true }
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "$title: $value",
                color = BelvaLinColors.textPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(7.dp))
            Text("▾", color = BelvaLinColors.textMuted, fontSize = 9.sp)
        }

        // Dismissing the menu only closes it and does not change the selection.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = BelvaLinThemedColor(0xFF182A38)
        ) {
            // The selected option gets a check mark and the others get three spaces, which keeps
            // the option text roughly aligned. The menu closes before the callback runs.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (index == selectedIndex) "✓  $option" else "   $option",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = if (index == selectedIndex) FontWeight.SemiBold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        expanded = false
                        onSelected(index)
                    }
                )
            }
        }
    }
}

/**
 * Watched is tested before resumable, so progress that is both shows "✓ Watched". Null progress,
 * or neither flag, gives no badge.
 */
internal fun movieProgressBadge(progress: BelvaLinIptvStateStore.PlaybackProgress?): String? =
    when {
        progress?.watched == true -> "✓ Watched"
        progress?.resumable == true -> "In Progress"
        else -> null
    }
