package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.mediaserver.MediaServerProviderType

class BelvaLinDesktopState {

    /** Connection status of the IPTV, Jellyfin, Emby and Plex sources, in that order. */
    val sources: List<MediaSourceStatus> get() = run {
        val iptvSession = iptvSession
        val iptvStatus = MediaSourceStatus(
            type = MediaSourceType.IPTV,
            connected = iptvSession != null,
            detail = iptvSession?.let { "${it.account.status} • ${it.account.username}" } ?: "Not connected",
        )
        // Read once so every status below uses the same snapshot. Only one server session exists,
        // so at most one of Jellyfin, Emby and Plex shows as connected, and none when it is null.
        val serverSession = mediaServerSession
        val jellyfinConnected = serverSession?.provider == MediaServerProviderType.JELLYFIN
        val jellyfinStatus = MediaSourceStatus(
            type = MediaSourceType.JELLYFIN,
            connected = jellyfinConnected,
            detail = if (jellyfinConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        val embyConnected = serverSession?.provider == MediaServerProviderType.EMBY
        val embyStatus = MediaSourceStatus(
            type = MediaSourceType.EMBY,
            connected = embyConnected,
            detail = if (embyConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        val plexConnected = serverSession?.provider == MediaServerProviderType.PLEX
        val plexStatus = MediaSourceStatus(
            type = MediaSourceType.PLEX,
            connected = plexConnected,
            detail = if (plexConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        listOf(iptvStatus, jellyfinStatus, embyStatus, plexStatus)
    }

    /** Re-authenticates the stored IPTV account, if any, and loads its content status. */
    suspend fun restoreIptvSession() {
        refreshSavedIptvAccounts()
        // The saved accounts list is refreshed even when no stored credentials exist; then nothing
        // else changes.
        val saved = WindowsSecureCredentialStore.loadCredentials() ?: return

        iptvLoading = true
        iptvError = null
        iptvAccountActionError = null
        iptvProgress = "Restoring IPTV account…"
        try {
            val account = XtreamClient.authenticate(saved.serverUrl, saved.username, saved.password).getOrThrow()
            iptvSession = XtreamSession(
                serverUrl = saved.serverUrl.trim().trimEnd('/'),
                username = saved.username.trim(),
                password = saved.password,
                account = account,
            )
            // The active account is recorded only after authentication succeeds.
            activeIptvAccountId = saved.id
            WindowsSecureCredentialStore.setActiveAccount(saved.id)
            val session = iptvSession!!
            iptvContentStatus = XtreamContentRepository.getStatus(session)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            iptvSession = null
            iptvContentStatus = null
            iptvError = friendlyMessage(t)
            iptvAccountActionError = iptvError
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

    /** Refreshes the restored session's catalogue when needed, unless a load is already running. */
    suspend fun refreshIptvIfNeededAfterRestore() {
        val session = iptvSession ?: return
        // Skips the refresh while another load is running, so loads never overlap.
        if (iptvLoading) return

        iptvLoading = true
        iptvError = null
        iptvProgress = "Restoring IPTV catalogue…"
        try {
            val status = XtreamContentRepository.refreshIfNeeded(session) {
                iptvProgress = it
            }.getOrThrow()
            iptvContentStatus = status
            loadCatalogueViews(session)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // Unlike a failed restore, the session and its last content status are kept.
            iptvError = friendlyMessage(t)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }
}
