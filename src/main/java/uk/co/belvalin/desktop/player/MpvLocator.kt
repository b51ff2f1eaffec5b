/*
 * Builds an ordered list of candidate mpv.exe paths and returns the first existing regular file as
 * a normalized absolute path. If none matches, it asks where.exe, and it returns null when that
 * also finds nothing or fails.
 */
package uk.co.belvalin.desktop.player

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves `mpv.exe`, checking known locations before falling back to a PATH lookup.
 *
 * Search order: `-Dbelvalin.mpv.path`, `BELVALIN_MPV_PATH`, Compose resources (`mpv/mpv.exe`), the working directory, common install locations, `where.exe`.
 */
object MpvLocator {
    fun findExecutable(): Path? {
        val candidates = buildList {
            // Blank property or environment values are skipped rather than turned into empty
            // paths.
            System.getProperty("belvalin.mpv.path")?.takeIf { it.isNotBlank() }?.let { add(Paths.get(it)) }
            System.getenv("BELVALIN_MPV_PATH")?.takeIf { it.isNotBlank() }?.let { add(Paths.get(it)) }
            System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() }?.let {
                add(Paths.get(it, "mpv", "mpv.exe"))
            }
            val cwd = Paths.get(System.getProperty("user.dir"))
            add(cwd.resolve("tools").resolve("mpv").resolve("mpv.exe"))
            add(cwd.resolve("mpv.exe"))
            val local = System.getenv("LOCALAPPDATA")
            if (local != null) {
                add(Paths.get(local, "Microsoft", "WinGet", "Links", "mpv.exe"))
                add(Paths.get(local, "Programs", "mpv", "mpv.exe"))
            }
            System.getenv("ProgramFiles")?.let { add(Paths.get(it, "mpv", "mpv.exe")) }
        }
        // The first match wins, so the system property beats the environment variable, which beats
        // bundled resources.
        candidates.firstOrNull { Files.isRegularFile(it) }?.let { return it.toAbsolutePath().normalize() }

        // runCatching turns any failure, such as where.exe not starting, into null.
        return runCatching {
            val process = ProcessBuilder("where.exe", "mpv.exe").redirectErrorStream(true).start()
            // Only the first output line is used. Because errors are merged into the output, a
            // message line fails the isRegularFile check.
            val line = process.inputStream.bufferedReader().use { it.readLine() }?.trim().orEmpty()
            process.waitFor()
            if (line.isNotBlank()) {
                val path = Paths.get(line)
                if (Files.isRegularFile(path)) path else null
            } else {
                null
            }
        }.getOrNull()
    }
}
