/*
 * Suspends the calling coroutine while the given drawer state is closed.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeShellDrawer6(drawerState: DrawerState) {

    drawerState.close()

}
