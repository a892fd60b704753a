/*
 * Exposes the view model's block toggle as a two-argument function, passing the user ID and reason
 * through in that order.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleBlockUserFunction(
    private val receiver: MobiChatViewModel
) : Function2<String, String, Unit> {

    override fun invoke(userId: String, reason: String) {
        receiver.toggleBlockUser(userId, reason)
    }
}
