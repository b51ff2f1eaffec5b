/*
 * Holds the server URL, username and password as one value; as a data class, equality compares all
 * three.
 */
package uk.co.belvalin.desktop.data.iptv

data class XtreamCredentials(val serverUrl: String, val username: String, val password: String)
