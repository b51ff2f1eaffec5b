package uk.co.belvalin.desktop.data.iptv

import java.util.Comparator

/**
 * Orders strings by their numeric value; non-numeric strings sort last.
 */
@Suppress("FunctionName")
internal fun NumericStringComparator(): Comparator<String> =
    Comparator { a, b ->
        val first = a.toLongOrNull() ?: Long.MAX_VALUE
        // Non-numeric values and values beyond Long range all map to Long.MAX_VALUE, so they sort
        // last and tie with each other.
        val second = b.toLongOrNull() ?: Long.MAX_VALUE
        compareValues(first, second)
    }
