package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerProviderType
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore

class BelvaLinDesktopState {
    companion object

    suspend fun restoreMediaServerSession() {
        val session = WindowsMediaServerCredentialStore.load() ?: return
        mediaServerLoading = true
        mediaServerProgress = "Restoring ${session.provider.displayName}…"
        mediaServerError = null
        try {
            val validSession = MediaServerClient.validateSession(session)
            if (validSession) {
                mediaServerSession = session
            } else {
                // A session the server rejects is removed from storage and state, so it is not
                // retried on the next start.
                WindowsMediaServerCredentialStore.clear()
                clearMediaServerState(clearSession = true)
            }
        } catch (error: CancellationException) {
            // Caught before Throwable so that coroutine cancellation still propagates and is never
            // shown as a connection error.
            throw error
        } catch (error: Throwable) {
            // On any other failure the stored session is left in place and not applied, so a later
            // restore can try it again.
            mediaServerError = friendlyMediaServerMessage(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }

    suspend fun connectMediaServer(
        provider: MediaServerProviderType,
        serverUrl: String,
        username: String,
        password: String,
    ): Result<Unit> {
        // While another connect is running, this fails without changing any state.
        if (mediaServerLoading) return Result.failure(IllegalStateException("A Media Server connection is already in progress."))
        // Taken before any field changes, so a failed or cancelled attempt puts back the earlier
        // session.
        val previousSnapshot = captureMediaServerConnectionSnapshot()
        mediaServerLoading = true
        mediaServerError = null
        mediaServerProgress = "Connecting to ${provider.displayName}…"
        return try {
            val deviceId = WindowsMediaServerCredentialStore.deviceId()
            val session = MediaServerClient.authenticate(
                serverUrl.trim(),
                username.trim(),
                password,
                deviceId,
                provider,
            ).getOrThrow()
            mediaServerSession = session
            mediaServerProgress = "Loading ${provider.displayName}…"
            // This method owns the loading flag, and the finally block resets it.
            refreshMediaServerOverview(manageLoading = false).getOrThrow()
            // The session is saved only after the overview has loaded, so a failed connect never
            // saves credentials.
            WindowsMediaServerCredentialStore.save(session)
            Result.success(Unit)
        } catch (error: CancellationException) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            throw error
        } catch (error: Throwable) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            mediaServerError = friendlyMediaServerMessage(error)
            Result.failure(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }

    suspend fun connectLinkedMediaServer(session: MediaServerSession): Result<Unit> {
        if (mediaServerLoading) return Result.failure(IllegalStateException("A Media Server connection is already in progress."))
        val previousSnapshot = captureMediaServerConnectionSnapshot()
        mediaServerLoading = true
        mediaServerError = null
        mediaServerProgress = "Connecting to ${session.provider.displayName}…"
        return try {
            mediaServerSession = session
            refreshMediaServerOverview(manageLoading = false).getOrThrow()
            WindowsMediaServerCredentialStore.save(session)
            Result.success(Unit)
        } catch (error: CancellationException) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            throw error
        } catch (error: Throwable) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            mediaServerError = friendlyMediaServerMessage(error)
            Result.failure(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }
}
