// Stand-in for Windows DPAPI (jna-platform's Crypt32Util), compiled only off Windows, where the
// real class cannot load Crypt32. Data is tied to the current user as DPAPI ties it: AES-GCM under
// a random key kept in a file in the user's home that only the user can read.
package com.sun.jna.platform.win32

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    private val keyFile: Path
        get() = Paths.get(System.getProperty("user.home"), ".belvalin-dpapi", "user.key")

    @Synchronized
    private fun userKey(): SecretKeySpec {
        val file = keyFile
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.parent)
            val key = ByteArray(32).also(random::nextBytes)
            Files.write(file, key)
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
        return SecretKeySpec(Files.readAllBytes(file), "AES")
    }

    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, userKey(), GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }

    fun cryptUnprotectData(data: ByteArray): ByteArray {
        // Short or altered input throws IllegalArgumentException or a GCM tag failure here, unlike
        // jna-platform's Crypt32Util, which reports a failed unprotect as a Win32Exception.
        require(data.size > IV_BYTES) { "The protected data is too short." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, userKey(), GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }
}
