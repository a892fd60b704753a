/*
 * Another adapter that forwards a message string to the view model's feedback display unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ShowFeedbackFunction3(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(message: String) {
        receiver.showFeedback(message)
    }
}
