/*
 * Callable object that forwards its string argument unchanged to the view model's
 * deleteBroadcastList.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteBroadcastListRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(listId: String) {
        viewModel.deleteBroadcastList(listId)
    }
}
