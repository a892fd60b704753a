package com.example

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where tasks and listeners report, until [condition] holds (5 s at most). */
fun runMainLooperUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs [block] on the main thread, as the app's screens do, and returns its result. */
fun <T> onMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
    runMainLooperUntil { result != null }
    return result!!.getOrThrow()
}
