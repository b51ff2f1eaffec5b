/*
 * Forwards to XtreamClient.getSeries for one category and returns its Result unchanged.
 */
package uk.co.belvalin.desktop.data.iptv

suspend fun fallbackSeries(session: XtreamSession, categoryId: String): Result<List<XtreamSeries>> = XtreamClient.getSeries(session, categoryId)
