/*
 * Exposes showFeedback as a one-string function that delegates straight to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ShowFeedback(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.showFeedback(p1)
    }
}
