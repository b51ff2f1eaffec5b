/*
 * Binds a session, item id and favourite flag, then forwards them to the invoked provider's
 * setFavourite and returns its Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

private class SetFavouriteLambda(
    private val session: MediaServerSession,
    private val itemId: String,
    private val favourite: Boolean,
) : suspend (MediaServerProvider) -> Result<Unit> {
    override suspend fun invoke(provider: MediaServerProvider) = provider.setFavourite(session, itemId, favourite)
}
