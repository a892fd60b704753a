/*
 * Wraps a delete callback as a no-argument function bound to one broadcast.
 */
package com.example.ui.screens

import com.example.data.BroadcastListItem

class DeleteBroadcastAction(
    private val onDeleteBroadcast: (String) -> Unit,
    private val bc: BroadcastListItem
) : () -> Unit {
    /**
     * Passes only the broadcast's id.
     */
    override operator fun invoke() {
        onDeleteBroadcast(bc.id)
    }
}
