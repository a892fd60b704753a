/*
 * Suspends until the given Compose drawer state opens, so it must be called from a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
