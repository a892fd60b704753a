/*
 * A suspending action that, when run in a coroutine scope, uses the shared navigation helper to
 * move to the main tabs route.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class NavigateToMainTabsAction(
    private val activeRouteDelegate: MutableState<OzaraRoute>,
    private val previousRouteDelegate: MutableState<OzaraRoute>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both route state holders go to navigateTo, together with the fixed target route.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        navigateTo(
            activeRouteDelegate,
            previousRouteDelegate,
            OzaraRoute.MAIN_TABS
        )
    }
}
