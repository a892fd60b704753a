/*
 * Adapts the view model's createChannel call into a two-string function, forwarding both arguments
 * unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class CreateChannel(private val viewModel: MobiChatViewModel) : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        viewModel.createChannel(p1, p2)
    }
}
