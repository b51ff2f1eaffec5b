/*
 * Shows a remote image, or a short text mark while there is none. produceState starts from
 * RemoteImageCache's cached lookup, so an image already cached appears on the first frame, and
 * reruns its block whenever url changes. Only when nothing is cached and the url is not blank does
 * it ask the cache to load. The Box centres whichever of image or mark is shown inside the
 * caller's modifier.
 */
package uk.co.belvalin.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

/**
 * Artwork loaded through RemoteImageCache. The fallback mark shows while the image loads, and stays
 * when there is no URL or the load fails.
 */
@Composable
fun RemoteArtwork(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fallbackMark: String = "",
) {
    // Keyed on url, so a changed url cancels the running load and starts the block again.
    val image by produceState<ImageBitmap?>(url?.let(RemoteImageCache::cached), url) {
        // A new URL first drops the previous image, so another item's artwork never lingers.
        value = url?.let(RemoteImageCache::cached)
        // A null or blank url never starts a load, and a null result from load leaves the mark in
        // place.
        if (value == null && !url.isNullOrBlank()) value = RemoteImageCache.load(url)
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // Copied to a local so the null check smart-casts; the delegated state cannot be
        // smart-cast.
        val bitmap = image
        if (bitmap != null) {
            Image(bitmap, contentDescription, Modifier.fillMaxSize(), contentScale = contentScale)
        } else {
            Text(fallbackMark, color = BelvaLinColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
