/*
 * Because this function suspends, callers must invoke it from a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

/**
 * Opens the navigation drawer, suspending until it has opened.
 */
suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
