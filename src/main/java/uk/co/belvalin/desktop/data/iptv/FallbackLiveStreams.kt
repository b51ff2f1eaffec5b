/*
 * Forwards to XtreamClient.getLiveStreams for one category and returns its Result unchanged.
 */
package uk.co.belvalin.desktop.data.iptv

suspend fun fallbackLiveStreams(session: XtreamSession, categoryId: String): Result<List<XtreamStream>> = XtreamClient.getLiveStreams(session, categoryId)
