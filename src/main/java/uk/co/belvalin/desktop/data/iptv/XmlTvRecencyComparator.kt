/*
 * Orders XMLTV snapshot entries newest first, because comparing b before a sorts larger
 * loadedAtMillis values earlier.
 */
package uk.co.belvalin.desktop.data.iptv

private class XmlTvRecencyComparator : Comparator<Map.Entry<*, XtreamGuideRepository.XmlTvSnapshot>> {
    override fun compare(
        a: Map.Entry<*, XtreamGuideRepository.XmlTvSnapshot>,
        b: Map.Entry<*, XtreamGuideRepository.XmlTvSnapshot>,
    ): Int = compareValues(b.value.loadedAtMillis, a.value.loadedAtMillis)
}
