package uk.co.belvalin.desktop.ui.components

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class RemoteImageCacheTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The PNG is encoded once in memory, and its exact byte length is sent as the content
        // length.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        // A length of -1 sends the 404 with no body.
        createContext("/missing.png") { it.sendResponseHeaders(404, -1); it.close() }
        // The declared length 4 matches the four bytes of "oops", so the response completes but
        // cannot be decoded.
        createContext("/broken.png") { it.sendResponseHeaders(200, 4); it.responseBody.use { body -> body.write("oops".toByteArray()) } }
        start()
    }
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `an image is decoded and cached, while a missing or broken one leaves the fallback`() = runBlocking {
        val logo = RemoteImageCache.load(url("/logo.png"))!!
        assertEquals(3, logo.width)
        // assertSame shows that cached hands back the very object load decoded, not a fresh
        // decode.
        assertSame(logo, RemoteImageCache.cached(url("/logo.png")))
        assertNull(RemoteImageCache.load(url("/missing.png")))
        assertNull(RemoteImageCache.load(url("/broken.png")))
        // A body that fails to decode leaves no cache entry.
        assertNull(RemoteImageCache.cached(url("/broken.png")))
    }
}
