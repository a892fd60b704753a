/*
 * Adapts the view model's postToChannel call into a two-string function, passing both arguments
 * through unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class PostToChannel(private val viewModel: MobiChatViewModel) : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        viewModel.postToChannel(p1, p2)
    }
}
