/*
 * Lets the view model serve as a one-String function that forwards its argument to deleteStatus.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class DeleteStatusRef(private val receiver: MobiChatViewModel) : Function1<String, Unit> {

    override fun invoke(statusId: String) {

        receiver.deleteStatus(statusId)

    }

}
