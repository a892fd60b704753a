/*
 * Supplies the dispose step for the full-screen view-once viewer: leaving composition clears
 * FLAG_SECURE from the activity window and unregisters whatever screen capture callback the shared
 * reference holds.
 */
package com.example.ui.components

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

// Lifts the secure-window flag and drops the screen capture callback when the view-once viewer leaves.
fun DisposableEffectScope.viewOnceFullscreenViewerOnDispose(
    activity: Activity?,
    screenCaptureCb: Ref.ObjectRef<Any?>
): DisposableEffectResult =
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Screen capture callbacks exist only from API 34, so older devices skip this step.
            if (Build.VERSION.SDK_INT >= 34 && activity != null) {
                val cb = screenCaptureCb.element as? Activity.ScreenCaptureCallback
                if (cb != null) try { activity.unregisterScreenCaptureCallback(cb) } catch (_: Exception) {}
            }
        }
