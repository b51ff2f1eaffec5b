package uk.co.belvalin.desktop.data.iptv

/** A provider category of live channels, movies or series. */
data class XtreamCategory(val id: String, val name: String)
