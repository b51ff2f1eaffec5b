/*
 * Orders programmes earliest first by their start time in epoch seconds.
 */
package uk.co.belvalin.desktop.data.iptv

private class ProgrammeStartComparator : Comparator<XtreamEpgProgramme> {
    override fun compare(
        a: XtreamEpgProgramme,
        b: XtreamEpgProgramme,
    ): Int = compareValues(a.startEpochSeconds, b.startEpochSeconds)
}
