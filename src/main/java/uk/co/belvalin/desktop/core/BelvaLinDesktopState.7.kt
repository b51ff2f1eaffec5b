package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// The session, the media server list setters, the loading/progress/error state and
// friendlyMediaServerMessage used below are declared in the other parts of this class.
class BelvaLinDesktopState {

    companion object

    // Refreshes the media server overview: loads the libraries, collections, continue
    // watching list, favourites, recently added items, next-up items and playlists in
    // parallel, and updates the matching state for each one. Only a failure to load the
    // libraries fails the refresh; the other lists fall back to empty.
    suspend fun refreshMediaServerOverview(manageLoading: Boolean): Result<Unit> {
        // With no session this succeeds without touching any state.
        val session = mediaServerSession ?: return Result.success(Unit)
        // When false, the caller owns the loading flag.
        if (manageLoading) {
            mediaServerLoading = true
        }
        mediaServerError = null
        mediaServerProgress = "Loading ${session.provider.displayName}\u2026"
        return try {
            coroutineScope {
                val libraries = async { session.loadLibraries() }
                val collections = async { session.loadCollections() }
                val continuing = async { session.loadContinueWatching() }
                val favourites = async { session.loadFavourites() }
                val recent = async { session.loadRecentlyAdded() }
                val nextUp = async { session.loadNextUp() }
                val playlists = async { session.loadPlaylists() }

                // Libraries are read first with getOrThrow, so a failure here leaves the scope at
                // once, cancels the other loads and keeps every list below at its previous value.
                mediaServerLibraries = libraries.await().getOrThrow()
                mediaServerCollections = collections.await().getOrElse { emptyList() }
                mediaServerContinueWatching = continuing.await().getOrElse { emptyList() }
                mediaServerFavourites = favourites.await().getOrElse { emptyList() }
                mediaServerRecentlyAdded = recent.await().getOrElse { emptyList() }
                mediaServerNextUp = nextUp.await().getOrElse { emptyList() }
                mediaServerPlaylists = playlists.await().getOrElse { emptyList() }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's cancellation still propagates instead of
            // being caught below and shown as a server error.
            throw e
        } catch (e: Throwable) {
            mediaServerError = friendlyMediaServerMessage(e)
            Result.failure(e)
        } finally {
            // Runs on success, failure and cancellation, so progress text never lingers.
            mediaServerProgress = null
            if (manageLoading) {
                mediaServerLoading = false
            }
        }
    }
}
