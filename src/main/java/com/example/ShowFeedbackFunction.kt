/*
 * Lets the view model's feedback display be passed around as a plain function that takes a string.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ShowFeedbackFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(message: String) {
        receiver.showFeedback(message)
    }
}
