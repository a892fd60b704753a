/*
 * Closes the drawer and returns only once closing completes, so it needs a coroutine.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeShellDrawer5(drawerState: DrawerState) {

    drawerState.close()

}
