/*
 * Checks that a media server session survives a save and load through
 * WindowsMediaServerCredentialStore, and that clear removes the session but keeps the device id.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The session store in the scratch profile, encrypted through the DPAPI stand-in. */
class WindowsMediaServerCredentialStoreTest {
    @Test
    fun `a saved session loads back and clear removes it`() {
        // The id is read before saving so the session carries the store's own id, and so the check
        // after clear can show that the id outlives the session.
        val deviceId = WindowsMediaServerCredentialStore.deviceId()
        val session = MediaServerSession(
            MediaServerProviderType.PLEX, "http://127.0.0.1:32400", "7", "ann", "srvtok", deviceId,
            serverId = "srv1", accountToken = "acct", serverName = null,
        )
        WindowsMediaServerCredentialStore.save(session)
        assertEquals(session, WindowsMediaServerCredentialStore.load())

        WindowsMediaServerCredentialStore.clear()
        assertNull(WindowsMediaServerCredentialStore.load())
        assertEquals(deviceId, WindowsMediaServerCredentialStore.deviceId())
    }
}
