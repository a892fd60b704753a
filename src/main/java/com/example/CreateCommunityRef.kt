/*
 * Three-argument callable that forwards two strings and a string list, in order, to the view
 * model's createCommunity.
 */
package com.example

import com.example.ui.MobiChatViewModel

class CreateCommunityRef(private val viewModel: MobiChatViewModel) : (String, String, List<String>) -> Unit {
    override fun invoke(name: String, description: String, groups: List<String>) {
        viewModel.createCommunity(name, description, groups)
    }
}
