package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession

// Part 11 of the BelvaLinDesktopState class. It covers switching the active IPTV account,
// removing a saved IPTV account, and refreshing the saved account list.
// Members used here but declared in other parts of the class:
//   var iptvSession: XtreamSession?                      (private set)
//   var savedIptvAccounts: List<StoredXtreamCredentials> (private set)
//   var activeIptvAccountId: String?                     (private set)
//   var iptvSwitchingAccountId: String?                  (private set)
//   var iptvAccountActionError: String?                  (private set)
//   var iptvLoading: Boolean                             (private set)
//   var iptvProgress: String?                            (private set)
//   var iptvError: String?                               (private set)
//   var iptvContentStatus: XtreamContentRepository.ContentStatus (private set)
//   val playbackSession: DesktopPlaybackSession?
//   fun iptvAccountLabel(saved: StoredXtreamCredentials): String
//   fun stopPlayback()
//   private suspend fun loadCatalogueViews(session: XtreamSession)
//   private fun captureIptvConnectionSnapshot(): IptvConnectionSnapshot
//   private fun restoreIptvConnectionSnapshot(snapshot: IptvConnectionSnapshot)
//   private fun clearCatalogueState(clearSession: Boolean)
//   private fun friendlyMessage(throwable: Throwable): String
//   private class IptvConnectionSnapshot
class BelvaLinDesktopState {
    companion object

    suspend fun switchIptvAccount(accountId: String): Result<Unit> {
        if (iptvLoading || iptvSwitchingAccountId != null) return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        // Falls back to the credential store in case the in-memory list is stale.
        val account = savedIptvAccounts.firstOrNull { it.id == accountId }
            ?: WindowsSecureCredentialStore.loadAllCredentials().firstOrNull { it.id == accountId }
            ?: return Result.failure(IllegalArgumentException("The selected IPTV account is no longer saved."))
        // If this account is already active with the same server and username (case-insensitive),
        // no reconnect or catalogue reload happens.
        if (accountId == activeIptvAccountId && iptvSession?.serverUrl.equals(account.serverUrl, true) &&
            iptvSession?.username.equals(account.username, true)) return Result.success(Unit)

        val snapshot = captureIptvConnectionSnapshot()
        iptvSwitchingAccountId = accountId; iptvLoading = true; iptvError = null; iptvAccountActionError = null
        iptvProgress = "Connecting to ${iptvAccountLabel(account)}…"
        try {
            val authentication = XtreamClient.authenticate(account.serverUrl, account.username, account.password).getOrThrow()
            // The session keeps the server URL trimmed with trailing slashes removed and the
            // username trimmed. The password is kept unchanged.
            val session = XtreamSession(account.serverUrl.trim().trimEnd('/'), account.username.trim(), account.password, authentication)
            iptvSession = session
            iptvProgress = "Loading IPTV catalogue…"
            iptvContentStatus = XtreamContentRepository.refreshIfNeeded(session) { iptvProgress = it }.getOrThrow()
            loadCatalogueViews(session)
            // Media-server playback is left running. Any other playback belongs to the previous
            // IPTV account.
            if (playbackSession != null && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
            // The store's active account changes only after the catalogue has loaded. If it
            // refuses, the snapshot restore undoes the in-memory switch.
            if (!WindowsSecureCredentialStore.setActiveAccount(account.id)) error("The selected IPTV account could not be made active.")
            activeIptvAccountId = account.id
            refreshSavedIptvAccounts()
            return Result.success(Unit)
        } catch (throwable: CancellationException) {
            restoreIptvConnectionSnapshot(snapshot)
            throw throwable
        } catch (throwable: Throwable) {
            restoreIptvConnectionSnapshot(snapshot)
            iptvAccountActionError = friendlyMessage(throwable)
            iptvError = iptvAccountActionError
            return Result.failure(throwable)
        } finally {
            // Runs on success, failure and cancellation, so the busy flags never stay set.
            iptvProgress = null; iptvLoading = false; iptvSwitchingAccountId = null
        }
    }

    suspend fun removeIptvAccount(accountId: String): Result<Unit> {
        if (iptvLoading || iptvSwitchingAccountId != null) return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        // Reloads first so the lookup matches the store. An unknown id is treated as already
        // removed.
        refreshSavedIptvAccounts()
        val removed = savedIptvAccounts.firstOrNull { it.id == accountId } ?: return Result.success(Unit)
        val wasActive = accountId == activeIptvAccountId
        if (wasActive) {
            val replacement = savedIptvAccounts.firstOrNull { it.id != accountId }
            if (replacement != null) {
                val switched = switchIptvAccount(replacement.id)
                // A failed switch aborts the removal, so the credentials stay saved.
                if (switched.isFailure) return switched
            } else {
                if (playbackSession != null && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
                clearCatalogueState(clearSession = true)
            }
        }
        WindowsSecureCredentialStore.removeCredentials(removed.id)
        refreshSavedIptvAccounts()
        if (savedIptvAccounts.isEmpty()) activeIptvAccountId = null
        iptvAccountActionError = null
        return Result.success(Unit)
    }

    fun refreshSavedIptvAccounts() {
        savedIptvAccounts = WindowsSecureCredentialStore.loadAllCredentials()
        // The stored active id is used only while that account is still saved. Otherwise the first
        // saved account is used, or null when none remain.
        activeIptvAccountId = WindowsSecureCredentialStore.loadActiveAccountId()
            ?.takeIf { selected -> savedIptvAccounts.any { it.id == selected } }
            ?: savedIptvAccounts.firstOrNull()?.id
    }
}
