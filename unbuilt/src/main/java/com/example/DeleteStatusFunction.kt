/*
 * Wraps status deletion as a function value that forwards the status ID to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteStatusFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(statusId: String) {
        receiver.deleteStatus(statusId)
    }
}
