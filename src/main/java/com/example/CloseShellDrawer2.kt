/*
 * Closes the given drawer, suspending until it finishes; call only from a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeShellDrawer2(drawerState: DrawerState) {

    drawerState.close()

}
