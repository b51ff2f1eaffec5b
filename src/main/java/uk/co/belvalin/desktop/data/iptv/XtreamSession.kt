package uk.co.belvalin.desktop.data.iptv

/**
 * A signed-in Xtream account: the server and credentials the user entered, and the account the
 * server reported for them.
 */
data class XtreamSession(
    val serverUrl: String,
    val username: String,
    val password: String,
    val account: XtreamAccount,
)
