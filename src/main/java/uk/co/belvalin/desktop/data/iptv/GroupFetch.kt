/*
 * Fetches the guide for a stream group using only the representative's id, and pairs the whole
 * group with that single shared Result.
 */
package uk.co.belvalin.desktop.data.iptv

internal class GroupFetch(
    private val groupedStreams: List<XtreamStream>,
    private val repository: XtreamGuideRepository,
    private val session: XtreamSession,
    private val representative: XtreamStream,
) {
    suspend operator fun invoke(): Pair<List<XtreamStream>, Result<List<XtreamEpgProgramme>>> =
        groupedStreams to repository.loadWithFallback(session, representative.id)
}
