/*
 * A Compose DisposableEffect returns this, and it detaches a lifecycle observer when the effect
 * leaves composition.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OzaraShellDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same observer instance that was added, or nothing is removed.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
