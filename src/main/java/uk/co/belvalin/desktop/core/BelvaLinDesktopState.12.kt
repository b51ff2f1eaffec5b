package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession

class BelvaLinDesktopState {

    // Prefers the saved display name, then the server host, then the user name.
    fun iptvAccountLabel(saved: StoredXtreamCredentials): String {
        saved.displayName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val withoutScheme = saved.serverUrl
            .substringAfter("://", saved.serverUrl)
            .substringBefore('/')
            .substringBefore('?')
            .trim()
        return withoutScheme.takeIf { it.isNotBlank() } ?: saved.username
    }

    suspend fun refreshIptv() {
        val session = iptvSession ?: return
        if (iptvLoading) return
        iptvLoading = true
        iptvError = null
        iptvProgress = "Starting IPTV content update…"
        try {
            iptvContentStatus =
                XtreamContentRepository.refresh(session) { message ->
                    iptvProgress = message
                }.getOrThrow()
            loadCatalogueViews(session)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            iptvError = friendlyMessage(t)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

    suspend fun selectIptvCategory(categoryId: String) {
        // Skips only when this category already has streams; an empty list triggers a reload.
        if (selectedIptvCategoryId == categoryId && liveStreams.isNotEmpty()) return
        val session = iptvSession ?: return
        selectedIptvCategoryId = categoryId
        loadSection("Loading Live TV…") {
            liveStreams = when (categoryId) {
                "__belvalin_recent_channels__" -> recentChannels
                "__belvalin_favourite_channels__" -> favouriteChannels
                else -> XtreamContentRepository.getLiveStreams(session, categoryId).getOrThrow()
            }
        }
    }

}
