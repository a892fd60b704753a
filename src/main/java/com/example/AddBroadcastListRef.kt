/*
 * Callable object taking a string and a list of strings and passing both to addBroadcastList.
 */
package com.example

import com.example.ui.MobiChatViewModel

class AddBroadcastListRef(private val viewModel: MobiChatViewModel) : (String, List<String>) -> Unit {
    override fun invoke(name: String, recipientIds: List<String>) {
        viewModel.addBroadcastList(name, recipientIds)
    }
}
