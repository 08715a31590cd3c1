package com.pelmerex.tablet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the chrome's state: the connection phase and a detail message.
 */
internal class ChromeModel {
    /**
     * These are Compose state, so any UI reading phase or detail recomposes when they change.
     */
    var phase by mutableStateOf(StreamEngine.Phase.Waiting)
    var detail by mutableStateOf("Waiting for your Mac. Plug in the cable, then click Extend display in Mac-droid on the Mac.")
}
