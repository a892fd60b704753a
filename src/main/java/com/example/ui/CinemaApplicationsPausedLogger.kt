/*
 * Logs a paused cinema applications observer as a warning, but rethrows cancellation instead.
 */
package com.example.ui

import android.util.Log
import java.util.concurrent.CancellationException

internal fun logCinemaApplicationsPaused(error: Throwable) {
    if (error is CancellationException) throw error
    Log.w("MobiChatVM", "Cinema applications observer paused", error)
}
