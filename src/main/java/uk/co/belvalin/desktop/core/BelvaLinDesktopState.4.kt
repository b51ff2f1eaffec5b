package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession

// Observable state for the desktop playback session, the live player and the media
// server, each with a public getter and a private setter.
class BelvaLinDesktopState {
    /**
     * Each property is its own snapshot state, so a composable reading it recomposes only when
     * that property is reassigned. Null means no playback session.
     */
    var playbackSession by mutableStateOf<DesktopPlaybackSession?>(null)
        private set
    var playbackPresentation by mutableStateOf(DesktopPlaybackPresentation.PREVIEW)
        private set
    var playerWindowFullscreen by mutableStateOf(false)
        private set
    var multiViewWindowFullscreen by mutableStateOf(false)
        private set
    var livePreviewBounds by mutableStateOf<Rect?>(null)
        private set
    /**
     * Only reassignment is observed, so any update must assign a new list. An empty list alone
     * can't tell "not loaded" from "no programmes"; livePlayerEpgLoading carries that.
     */
    var livePlayerEpg by mutableStateOf<List<XtreamEpgProgramme>>(emptyList())
        private set
    var livePlayerEpgLoading by mutableStateOf(false)
        private set

    /**
     * Null means no media server session; the lists below start empty.
     */
    var mediaServerSession by mutableStateOf<MediaServerSession?>(null)
        private set
    var mediaServerLibraries by mutableStateOf<List<MediaServerLibrary>>(emptyList())
        private set
    var mediaServerCollections by mutableStateOf<List<MediaServerCollection>>(emptyList())
        private set
    var mediaServerContinueWatching by mutableStateOf<List<MediaServerResumeItem>>(emptyList())
        private set
    var mediaServerFavourites by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerRecentlyAdded by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerNextUp by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerPlaylists by mutableStateOf<List<MediaServerPlaylist>>(emptyList())
        private set
    var mediaServerLoading by mutableStateOf(false)
        private set
    /**
     * Null means no progress message.
     */
    var mediaServerProgress by mutableStateOf<String?>(null)
        private set
    var mediaServerError by mutableStateOf<String?>(null)
        private set
}
