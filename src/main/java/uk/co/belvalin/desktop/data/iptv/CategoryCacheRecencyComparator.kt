/*
 * Orders cache entries newest first, because comparing b before a sorts larger loadedAtMillis
 * values earlier.
 */
package uk.co.belvalin.desktop.data.iptv

private class CategoryCacheRecencyComparator : Comparator<Map.Entry<*, XtreamGuideRepository.CategoryGuide>> {
    override fun compare(
        a: Map.Entry<*, XtreamGuideRepository.CategoryGuide>,
        b: Map.Entry<*, XtreamGuideRepository.CategoryGuide>,
    ): Int = compareValues(b.value.loadedAtMillis, a.value.loadedAtMillis)
}
