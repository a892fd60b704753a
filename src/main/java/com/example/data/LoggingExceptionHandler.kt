/*
 * This is a coroutine context element that receives exceptions no coroutine caught and writes them
 * to the Android log at warning level, keeping the background scope alive.
 */
package com.example.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs uncaught errors from the background IO scope; cancellations are ignored.
 */
class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation marks normal coroutine shutdown, not failure, so it stays out of the log.
        if (exception !is CancellationException) {
            Log.w("OliOtyaRepo", "Recovered background ioScope error", exception)
        }
    }
}
