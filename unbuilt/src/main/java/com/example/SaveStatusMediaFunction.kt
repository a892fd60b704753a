/*
 * Adapts the view model's status media saving into a function value that takes the whole status
 * update.
 */
package com.example

import com.example.data.StatusUpdate
import com.example.ui.MobiChatViewModel

class SaveStatusMediaFunction(
    private val receiver: MobiChatViewModel
) : Function1<StatusUpdate, Unit> {

    override fun invoke(status: StatusUpdate) {
        receiver.saveStatusMedia(status)
    }
}
