/*
 * Wraps the view model's universal message deletion as a function value, passing the message ID
 * through unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteUniversalMessageFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(messageId: String) {
        receiver.deleteUniversalMessage(messageId)
    }
}
