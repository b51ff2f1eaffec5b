/*
 * Puts a window into borderless fullscreen on Windows by removing frame bits from its native style
 * word and stretching it over its monitor, and later puts it back. enter saves the window's
 * bounds, extended state, always-on-top flag and style before changing them, and restoreInternal
 * writes those saved values back and then clears them, so only one window is tracked at a time.
 * Both public calls run their work on the Swing event thread.
 */
package uk.co.belvalin.desktop

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import javax.swing.SwingUtilities

internal class WindowsBorderlessFullscreenController {
    private var activeWindow: Window? = null
    private var originalBounds: Rectangle? = null
    private var originalExtendedState: Int = Frame.NORMAL
    private var originalAlwaysOnTop: Boolean = false
    private var originalStyle: Int? = null

    fun enter(window: Window) {
        onEdt {
            // On other systems, or when this window is already fullscreen, nothing happens; a
            // different active window is restored first so its saved values are not overwritten.
            if (!isWindows() || activeWindow === window) return@onEdt
            restoreInternal()

            // Without a native handle nothing has been saved or changed yet, so the window is left
            // as it is.
            val hwnd = hwndFor(window) ?: return@onEdt
            val user32 = User32.INSTANCE
            val currentStyle = user32.GetWindowLong(hwnd, GWL_STYLE)

            activeWindow = window
            originalBounds = Rectangle(window.bounds)
            originalExtendedState = (window as? Frame)?.extendedState ?: Frame.NORMAL
            originalAlwaysOnTop = window.isAlwaysOnTop
            originalStyle = currentStyle

            (window as? Frame)?.extendedState = Frame.NORMAL
            // Drop the caption and resizable border so the window can cover the whole monitor
            val borderlessStyle = currentStyle and FULLSCREEN_STYLE_MASK.inv()
            user32.SetWindowLong(hwnd, GWL_STYLE, borderlessStyle)
            refreshNativeFrame(hwnd)

            // Covers the monitor the window is currently on, falling back to the default screen.
            val bounds = window.graphicsConfiguration?.bounds
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
            window.bounds = Rectangle(bounds)
            // A failure to set always-on-top is ignored, so the window still goes fullscreen.
            runCatching { window.isAlwaysOnTop = true }
            window.toFront()
            window.requestFocus()
        }
    }

    fun restore() {
        onEdt {
            restoreInternal()
        }
    }

    private fun restoreInternal() {
        val window = activeWindow ?: return
        val hwnd = hwndFor(window)
        val originalStyle = originalStyle
        val bounds = originalBounds

        runCatching { window.isAlwaysOnTop = originalAlwaysOnTop }
        (window as? Frame)?.extendedState = Frame.NORMAL
        if (hwnd != null && originalStyle != null) {
            User32.INSTANCE.SetWindowLong(hwnd, GWL_STYLE, originalStyle)
            refreshNativeFrame(hwnd)
        }
        if (bounds != null) {
            window.bounds = Rectangle(bounds)
        }
        (window as? Frame)?.extendedState = originalExtendedState
        window.validate()
        window.repaint()

        // Clearing these lets a later enter of the same window proceed and makes a second restore
        // do nothing.
        activeWindow = null
        originalBounds = null
        this.originalStyle = null
        originalExtendedState = Frame.NORMAL
        originalAlwaysOnTop = false
    }

    private fun hwndFor(window: Window): WinDef.HWND? =
        runCatching {
            if (!window.isDisplayable) {
                null
            } else {
                Native.getComponentPointer(window)
                    ?.let { pointer -> WinDef.HWND(pointer) }
            }
        }.getOrNull()

    // Makes Windows re-read the changed window style without moving or resizing it
    private fun refreshNativeFrame(hwnd: WinDef.HWND) {
        User32.INSTANCE.SetWindowPos(
            hwnd,
            null,
            0,
            0,
            0,
            0,
            SWP_NOSIZE or SWP_NOMOVE or SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED
        )
    }

    private fun onEdt(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) {
            block()
        } else {
            // Calls from other threads are queued, so enter and restore may return before the
            // change is applied.
            SwingUtilities.invokeLater(block)
        }
    }

    private fun isWindows(): Boolean =
        System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    private companion object {
        const val GWL_STYLE = -16
        const val WS_CAPTION = 0x00C00000
        const val WS_THICKFRAME = 0x00040000
        const val WS_MINIMIZEBOX = 0x00020000
        const val WS_MAXIMIZEBOX = 0x00010000
        const val WS_SYSMENU = 0x00080000
        // Together these bits are 0x00CF0000; enter clears exactly these bits and leaves every
        // other style bit as it was.
        const val FULLSCREEN_STYLE_MASK =
            WS_CAPTION or WS_THICKFRAME or WS_MINIMIZEBOX or WS_MAXIMIZEBOX or WS_SYSMENU
        const val SWP_NOSIZE = 0x0001
        const val SWP_NOMOVE = 0x0002
        const val SWP_NOZORDER = 0x0004
        const val SWP_NOACTIVATE = 0x0010
        const val SWP_FRAMECHANGED = 0x0020
    }
}
