/*
 * Starts the desktop app by creating one shared state object and one fullscreen controller,
 * opening the main window, and moving that window into or out of borderless fullscreen when either
 * fullscreen flag on the state changes. Closing the window and exiting for an update take the same
 * steps in the same order: restore the window, close the state, then end the application.
 */
package uk.co.belvalin.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.ui.BelvaLinDesktopApp

fun main() {
    System.setProperty("compose.swing.render.on.graphics", "true")
    application {
        // remember keeps a single state and controller for the life of the application, so
        // recomposition does not create new ones.
        val appState = remember { BelvaLinDesktopState() }
        val appIcon = painterResource("belvalin.png")
        val windowState = rememberWindowState(width = 1440.dp, height = 900.dp)
        val fullscreenController = remember { WindowsBorderlessFullscreenController() }

        Window(
            onCloseRequest = {
                fullscreenController.restore()
                appState.close()
                exitApplication()
            },
            state = windowState,
            title = "BelvaLin",
            icon = appIcon
        ) {
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the minimum size is set once when the window first appears.
                window.minimumSize = Dimension(1100, 700)
            }

            // Keyed on both flags, so this reruns when either changes; the window goes fullscreen
            // while at least one is true and is restored only when both are false.
            LaunchedEffect(appState.playerWindowFullscreen, appState.multiViewWindowFullscreen) {
                if (appState.playerWindowFullscreen || appState.multiViewWindowFullscreen) {
                    fullscreenController.enter(window)
                } else {
                    fullscreenController.restore()
                }
            }

            BelvaLinDesktopApp(
                appState = appState,
                onExitForUpdate = {
                    fullscreenController.restore()
                    appState.close()
                    exitApplication()
                }
            )
        }
    }
}
