/*
 * Times scan phases and counts events: tick returns a nanoTime start mark, and end subtracts it,
 * rounds down to milliseconds and prints with a snapshot of every counter. Counters live in a
 * concurrent map shared by all threads and are never reset.
 */
package uk.co.belvalin.desktop.data.sports

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A plain timing and counting log for the TV guide scans: counters add up for the life of the
 * process, and each end writes the elapsed time with the counters so far to standard error.
 */
internal object TvPerf {
    private val counters = ConcurrentHashMap<String, AtomicLong>()

    @Suppress("UNUSED_PARAMETER")
    fun tick(name: String): Long = System.nanoTime()

    fun counter(name: String, count: Int = 1) {
        // addAndGet on the shared AtomicLong makes concurrent increments of the same name add up
        // without loss.
        counters.getOrPut(name) { AtomicLong() }.addAndGet(count.toLong())
    }

    fun end(name: String, tick: Long, detail: String) {
        // Integer division truncates, so 2.9 ms prints as 2ms.
        val elapsedMillis = (System.nanoTime() - tick) / 1_000_000L
        // toSortedMap copies the counters in name order, so each line lists them alphabetically.
        System.err.println("TvPerf $name ${elapsedMillis}ms $detail ${counters.toSortedMap()}")
    }
}
