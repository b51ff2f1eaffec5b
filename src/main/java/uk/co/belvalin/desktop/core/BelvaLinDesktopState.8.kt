package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerEpisode
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSeason
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

class BelvaLinDesktopState {

    suspend fun loadMediaServerLibraryItems(library: MediaServerLibrary): Result<List<MediaServerMediaItem>> {
        // Being disconnected is reported as a failed Result, not thrown, so callers handle it like
        // any other load failure.
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getLibraryItems(session, library)
    }

    suspend fun loadMediaServerCollectionItems(collection: MediaServerCollection): Result<List<MediaServerMediaItem>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getCollectionItems(session, collection)
    }

    suspend fun loadMediaServerPlaylistItems(playlist: MediaServerPlaylist): Result<List<MediaServerMediaItem>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getPlaylistItems(session, playlist)
    }

    suspend fun loadMediaServerSeasons(seriesId: String): Result<List<MediaServerSeason>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getSeasons(session, seriesId)
    }

    suspend fun loadMediaServerEpisodes(seriesId: String, seasonId: String): Result<List<MediaServerEpisode>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getEpisodes(session, seriesId, seasonId)
    }

    suspend fun searchMediaServer(query: String): Result<List<MediaServerMediaItem>> {
        // Unlike the load methods, having no session gives an empty successful result, so
        // searching before connecting shows no hits instead of an error.
        val session = mediaServerSession ?: return Result.success(emptyList())
        return MediaServerClient.search(session, query)
    }

    suspend fun toggleMediaServerFavourite(item: MediaServerMediaItem): Boolean {
        // With no session, nothing is sent and the current favourite state comes back unchanged.
        val session = mediaServerSession ?: return item.favourite
        val nextFavourite = !item.favourite
        // getOrThrow makes a failed update throw out of this function, so the refresh below is
        // skipped and no Boolean is returned.
        MediaServerClient.setFavourite(session, item.id, nextFavourite).getOrThrow()
        // Refresh so the overview reflects the new favourite state.
        refreshMediaServerOverview()
        return nextFavourite
    }

    companion object
}
