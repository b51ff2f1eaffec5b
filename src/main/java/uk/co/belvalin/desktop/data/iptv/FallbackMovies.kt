/*
 * Forwards to XtreamClient.getMovies for one category and returns its Result unchanged.
 */
package uk.co.belvalin.desktop.data.iptv

suspend fun fallbackMovies(session: XtreamSession, categoryId: String): Result<List<XtreamMovie>> = XtreamClient.getMovies(session, categoryId)
