package uk.co.belvalin.desktop.data.iptv

import java.util.Comparator

/**
 * Falls back to plain string order when [previous] considers both equal.
 */
@Suppress("FunctionName")
internal fun ThenByStringComparator(previous: Comparator<String>): Comparator<String> =
    Comparator { a, b ->
        val first = previous.compare(a, b)
        // Ties fall back to string order, for example "01" before "1", or "abc" before "abd".
        if (first != 0) first else compareValues(a, b)
    }
