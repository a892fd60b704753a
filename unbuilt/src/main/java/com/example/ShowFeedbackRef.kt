/*
 * Lets the view model serve as a one-String function that forwards its argument to showFeedback.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class ShowFeedbackRef(private val receiver: MobiChatViewModel) : Function1<String, Unit> {

    override fun invoke(p0: String) {

        receiver.showFeedback(p0)

    }

}
