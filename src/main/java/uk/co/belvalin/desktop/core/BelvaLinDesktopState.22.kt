package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

/**
 * The nested snapshot allows a null session, so it can exist while lists are set. Being a data
 * class, it compares equal when all fields match, and copy() replaces single fields.
 */
class BelvaLinDesktopState {
    // Gathers a media server connection's session and content lists into one value.
    private data class MediaServerConnectionSnapshot(
        val session: MediaServerSession?,
        val libraries: List<MediaServerLibrary>,
        val collections: List<MediaServerCollection>,
        val continueWatching: List<MediaServerResumeItem>,
        val favourites: List<MediaServerMediaItem>,
        val recentlyAdded: List<MediaServerMediaItem>,
        val nextUp: List<MediaServerMediaItem>,
        val playlists: List<MediaServerPlaylist>
    )
}
