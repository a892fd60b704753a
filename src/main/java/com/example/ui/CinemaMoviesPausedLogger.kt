/*
 * Logs a paused cinema movies observer as a warning but rethrows cancellation.
 */
package com.example.ui

import android.util.Log
import java.util.concurrent.CancellationException

internal fun logCinemaMoviesPaused(error: Throwable) {
    if (error is CancellationException) throw error
    Log.w("MobiChatVM", "Cinema movies observer paused", error)
}
