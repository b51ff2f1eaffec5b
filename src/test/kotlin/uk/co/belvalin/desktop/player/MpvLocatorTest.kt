/*
 * Checks that MpvLocator.findExecutable honours the belvalin.mpv.path property. A file named there
 * is returned as its absolute, normalized path, and a folder named there is not returned. The
 * property is cleared after each test so it cannot reach another test.
 */
package uk.co.belvalin.desktop.player

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MpvLocatorTest {
    @TempDir lateinit var dir: Path

    @AfterEach
    fun clear() {
        System.clearProperty("belvalin.mpv.path")
    }

    @Test
    fun `the configured mpv path wins over every other place`() {
        // An empty file is enough; only its existence at the configured path is relied on.
        val mpv = Files.createFile(dir.resolve("mpv"))
        System.setProperty("belvalin.mpv.path", mpv.toString())
        assertEquals(mpv.toAbsolutePath().normalize(), MpvLocator.findExecutable())
    }

    @Test
    fun `a configured folder is skipped`() {
        System.setProperty("belvalin.mpv.path", dir.toString())
        // The test only proves the folder itself is not returned; the locator may still return
        // something found elsewhere, or null.
        assertNotEquals(dir.toAbsolutePath().normalize(), MpvLocator.findExecutable())
    }
}
