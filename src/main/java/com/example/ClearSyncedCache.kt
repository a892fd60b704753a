/*
 * Wraps the view model's clearSyncedCache as a no-argument function object.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ClearSyncedCache(private val viewModel: MobiChatViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearSyncedCache()
    }
}
