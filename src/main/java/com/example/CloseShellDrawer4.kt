/*
 * Suspends until the given drawer has closed, so it must run inside a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeShellDrawer4(drawerState: DrawerState) {

    drawerState.close()

}
