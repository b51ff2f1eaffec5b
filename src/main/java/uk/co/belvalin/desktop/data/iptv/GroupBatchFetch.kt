/*
 * Starts one concurrent fetch per stream group in the caller's scope and waits for all of them.
 * Each fetch loads the guide for the group's first stream only. Results keep the order of
 * groupBatch, with each group paired with its Result.
 */
package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class GroupBatchFetch(
    private val groupBatch: List<List<XtreamStream>>,
    private val repository: XtreamGuideRepository,
    private val session: XtreamSession,
) {
    suspend operator fun invoke(
        scope: CoroutineScope,
    ): List<Pair<List<XtreamStream>, Result<List<XtreamEpgProgramme>>>> {
        val deferred =
            groupBatch.map { groupedStreams ->
                val representative = groupedStreams.first()
                scope.async {
                    GroupFetch(
                        groupedStreams = groupedStreams,
                        repository = repository,
                        session = session,
                        representative = representative,
                    )()
                }
            }
        return deferred.awaitAll()
    }
}
