package com.example.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private val shown = mutableListOf<ActivityController<ComponentActivity>>()

// Shows content in a plain activity (the app's manifest declares no test activity).
fun showUi(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().apply { setContent(content = content) }

// Destroys what showUi showed, so no window or effect of one test lingers into the next.
fun closeUi() {
    shown.forEach { it.pause().stop().destroy() }
    shown.clear()
    shadowOf(Looper.getMainLooper()).idle()
}
