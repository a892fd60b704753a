/*
 * Forwards each message to the view model's feedback display, the same way ShowFeedbackFunction
 * does.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ShowFeedbackFunction2(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(message: String) {
        receiver.showFeedback(message)
    }
}
