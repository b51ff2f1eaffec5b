/*
 * Immutable record of an account's authenticated flag, status, expiry, connection counts and
 * server URL; the timezone defaults to null.
 */
package uk.co.belvalin.desktop.data.iptv

data class XtreamAccount(
    val authenticated: Boolean,
    val username: String,
    val status: String,
    val expiryDate: String?,
    val activeConnections: Int,
    val maxConnections: Int,
    val serverUrl: String,
    val serverTimezone: String? = null,
)
