/*
 * Keeps a transparent, non-focusable popup window over a native video canvas, sized to match it,
 * with a Compose panel inside so controls draw above the video. show builds the window, the mouse
 * listeners and an owner focus listener once per owning window. A 50 ms Swing timer then keeps the
 * window's bounds and stacking in step with the canvas. Presses on either surface hand focus back
 * to the owner, while moves and drags report activity only while the owner is active. hide stops
 * the timer and hides the window but keeps the listeners, and dispose tears everything down, with
 * all state touched on the event dispatch thread through onEdt.
 */
package uk.co.belvalin.desktop.ui.player

import androidx.compose.ui.awt.ComposePanel
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer

internal class PlayerOverlayWindowController(
    private val videoCanvas: Canvas,
    private val overlayPanel: ComposePanel,
    private val onVideoActivity: () -> Unit
) {
    /**
     * Null until show finds an owner window, and reset by disposeInternal. Its owner is compared
     * against the canvas's current window to decide whether show rebuilds everything.
     */
    private var overlayWindow: JWindow? = null

    private var boundsTimer: Timer? = null

    private var canvasMouseListener: MouseAdapter? = null

    private var overlayMouseListener: MouseAdapter? = null

    private var ownerFocusListener: WindowAdapter? = null

    /**
     * Holds the window the focus listener was added to, so disposeInternal removes it from that
     * same window.
     */
    private var listenerOwner: Window? = null

    /**
     * Called for mouse presses on the overlay or the canvas, since the overlay window itself
     * cannot take focus.
     */
    internal fun reactivateOwner(owner: Window) {
        // On Windows the owner is brought to the foreground natively before the AWT focus requests.
        if (isWindows()) {
            hwndFor(owner)?.let { hwnd ->
                runCatching { User32.INSTANCE.BringWindowToTop(hwnd) }
                runCatching { User32.INSTANCE.SetForegroundWindow(hwnd) }
            }
        }
        owner.toFront()
        owner.requestFocus()
        owner.requestFocusInWindow()
        onVideoActivity()
        // Deferred so that owner.isActive is read after events already queued ahead of it have
        // run. The overlay stays always on top only while the owner is active or is itself always
        // on top.
        SwingUtilities.invokeLater {
            overlayWindow?.isAlwaysOnTop = owner.isActive || owner.isAlwaysOnTop
            overlayWindow?.toFront()
            onVideoActivity()
        }
    }

    /**
     * Returns null for a window with no native peer yet, or when JNA throws, so the native calls
     * are skipped.
     */
    private fun hwndFor(window: Window): WinDef.HWND? =
        runCatching { if (!window.isDisplayable) null else Native.getComponentPointer(window)?.let { WinDef.HWND(it) } }.getOrNull()

    private fun isWindows(): Boolean =
        System.getProperty("os.name")?.startsWith("Windows", ignoreCase = true) == true

    fun show() {
        onEdt {
            val owner = SwingUtilities.getWindowAncestor(videoCanvas) ?: return@onEdt
            // Rebuilds only when no window exists or the canvas now sits in a different top-level
            // window. Repeat calls with the same owner just resync bounds and restart the timer.
            if (overlayWindow?.owner !== owner) {
                disposeInternal()
                // Alpha 0 on the panel, the window and the content pane leaves only what Compose
                // draws covering the video.
                overlayPanel.isOpaque = false
                overlayPanel.background = Color(0, 0, 0, 0)
                overlayPanel.isFocusable = false
                val overlayActivity = object : MouseAdapter() {
                    override fun mousePressed(event: MouseEvent) = reactivateOwner(owner)
                    override fun mouseMoved(event: MouseEvent) {
                        if (owner.isActive) onVideoActivity()
                    }
                    override fun mouseDragged(event: MouseEvent) {
                        if (owner.isActive) onVideoActivity()
                    }
                }
                overlayPanel.addMouseListener(overlayActivity)
                overlayPanel.addMouseMotionListener(overlayActivity)
                overlayMouseListener = overlayActivity
                val nativeActivity = object : MouseAdapter() {
                    override fun mousePressed(event: MouseEvent) = reactivateOwner(owner)
                    override fun mouseMoved(event: MouseEvent) {
                        if (owner.isActive) onVideoActivity()
                    }
                    override fun mouseDragged(event: MouseEvent) {
                        if (owner.isActive) onVideoActivity()
                    }
                }
                videoCanvas.addMouseListener(nativeActivity)
                videoCanvas.addMouseMotionListener(nativeActivity)
                canvasMouseListener = nativeActivity

                val focusListener = object : WindowAdapter() {
                    override fun windowGainedFocus(event: WindowEvent) {
                        overlayWindow?.isAlwaysOnTop = true
                        overlayWindow?.toFront()
                        onVideoActivity()
                    }

                    override fun windowLostFocus(event: WindowEvent) {
                        overlayWindow?.isAlwaysOnTop = owner.isAlwaysOnTop
                    }
                }
                owner.addWindowFocusListener(focusListener)
                ownerFocusListener = focusListener
                listenerOwner = owner

                // Not focusable and not auto-focused, so showing or raising it does not take
                // keyboard focus from the owner.
                overlayWindow = JWindow(owner).apply {
                    background = Color(0, 0, 0, 0)
                    focusableWindowState = false
                    isAutoRequestFocus = false
                    type = Window.Type.POPUP
                    contentPane.layout = BorderLayout()
                    contentPane.background = Color(0, 0, 0, 0)
                    contentPane.add(overlayPanel, BorderLayout.CENTER)
                }
            }

            // Bounds are synced before the window is shown so it first appears over the canvas.
            // syncBoundsInternal may itself hide the window when the canvas is not showing.
            syncBoundsInternal()
            overlayWindow?.run {
                isVisible = true
                isAlwaysOnTop = owner.isActive || owner.isAlwaysOnTop
                toFront()
            }

            if (boundsTimer == null) {
                // Each tick moves the window to the canvas's current screen rectangle and
                // recomputes always-on-top from the owner. It raises the window only while the
                // owner is active.
                boundsTimer = Timer(50) {
                    syncBoundsInternal()
                    val activeOwner = overlayWindow?.owner
                    overlayWindow?.isAlwaysOnTop = activeOwner?.isActive == true || activeOwner?.isAlwaysOnTop == true
                    if (activeOwner?.isActive == true) {
                        overlayWindow?.toFront()
                    }
                }.apply {
                    isRepeats = true
                    start()
                }
            } else {
                // After hide the timer still exists but is stopped, so it is restarted rather than
                // duplicated.
                boundsTimer?.start()
            }
        }
    }

    fun hide() {
        onEdt {
            // Listeners and the window are kept, so a later show with the same owner reuses them.
            boundsTimer?.stop()
            overlayWindow?.isAlwaysOnTop = false
            overlayWindow?.isVisible = false
        }
    }

    fun dispose() {
        onEdt { disposeInternal() }
    }

    private fun syncBoundsInternal() {
        val window = overlayWindow ?: return
        // For example, a 0×480 canvas hides the overlay until a later timer tick sees a positive
        // width and shows it again.
        if (!videoCanvas.isShowing || videoCanvas.width <= 0 || videoCanvas.height <= 0) {
            window.isVisible = false
            return
        }
        // locationOnScreen can throw while the component is not showing. A failure leaves the
        // bounds unchanged until the next tick.
        val origin = runCatching { videoCanvas.locationOnScreen }.getOrNull() ?: return
        val desired = Rectangle(origin.x, origin.y, videoCanvas.width, videoCanvas.height)
        // Bounds are assigned only when they differ, so an unmoved canvas causes no resize on each
        // tick.
        if (window.bounds != desired) window.bounds = desired
        if (!window.isVisible) window.isVisible = true
    }

    private fun disposeInternal() {
        boundsTimer?.stop()
        // Nulled so the next show creates a fresh timer instead of restarting this one.
        boundsTimer = null
        canvasMouseListener?.let {
            videoCanvas.removeMouseListener(it)
            videoCanvas.removeMouseMotionListener(it)
        }
        canvasMouseListener = null
        overlayMouseListener?.let {
            overlayPanel.removeMouseListener(it)
            overlayPanel.removeMouseMotionListener(it)
        }
        overlayMouseListener = null
        // Removed from listenerOwner rather than the canvas's current window, which may have
        // changed when show triggers a rebuild.
        ownerFocusListener?.let { listenerOwner?.removeWindowFocusListener(it) }
        ownerFocusListener = null
        listenerOwner = null
        overlayWindow?.isVisible = false
        overlayWindow?.dispose()
        overlayWindow = null
    }

    /**
     * Runs the block at once on the event dispatch thread; otherwise it is queued, and callers on
     * other threads return before it runs.
     */
    private fun onEdt(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater { block() }
    }
}
