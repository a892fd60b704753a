/*
 * Closes the given drawer, suspending until it finishes; call only from a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeShellDrawer(drawerState: DrawerState) {

    drawerState.close()

}
