package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession

class BelvaLinDesktopState {
    companion object

    /**
     * Authenticates the IPTV account, loads its catalogue and, when [persist] is set, saves the
     * credentials as the active account. On failure the previous connection state is restored.
     * A running playback is stopped when the session is replaced, unless it is a media-server playback.
     */
    suspend fun connectIptv(
        serverUrl: String,
        username: String,
        password: String,
        displayName: String? = null,
        accountId: String? = null,
        persist: Boolean = true,
    ): Result<Unit> {
        // A second request is rejected rather than queued while a connect or account switch is
        // running.
        if (iptvLoading || iptvSwitchingAccountId != null) {
            return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        }
        // Captured before any field changes so every failure path can put back the previous
        // session and status.
        val snapshot = captureIptvConnectionSnapshot()
        iptvLoading = true
        iptvError = null
        iptvAccountActionError = null
        iptvProgress = "Authenticating IPTV account…"
        try {
            val account = XtreamClient.authenticate(serverUrl, username, password).getOrElse { error ->
                if (error is CancellationException) throw error
                throw error
            }
            val session = XtreamSession(
                serverUrl = serverUrl.trim().trimEnd('/'),
                username = username.trim(),
                password = password,
                account = account,
            )
            iptvSession = session
            iptvProgress = "Loading IPTV catalogue…"
            iptvContentStatus = XtreamContentRepository.refreshIfNeeded(session) { iptvProgress = it }.getOrThrow()
            loadCatalogueViews(session)
            val storedAccount = if (persist) {
                WindowsSecureCredentialStore.saveCredentials(
                    serverUrl = session.serverUrl,
                    username = session.username,
                    password = session.password,
                    displayName = displayName,
                    accountId = accountId,
                    makeActive = true,
                )
            } else {
                null
            }
            storedAccount?.let { refreshSavedIptvAccounts(); activeIptvAccountId = it.id }
            // Playback is stopped only after everything else succeeded and only when a different
            // session replaced an existing one, so a failed or repeated connect never interrupts
            // playback.
            if (snapshot.session != null && snapshot.session != session && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
            return Result.success(Unit)
        } catch (cancellation: CancellationException) {
            restoreIptvConnectionSnapshot(snapshot)
            throw cancellation
        } catch (throwable: Throwable) {
            restoreIptvConnectionSnapshot(snapshot)
            iptvError = friendlyMessage(throwable)
            iptvAccountActionError = iptvError
            return Result.failure(throwable)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

}
