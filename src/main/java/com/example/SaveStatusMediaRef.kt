/*
 * Lets the view model be passed where a StatusUpdate-taking function is expected, calling
 * saveStatusMedia with that update.
 */
package com.example

import com.example.data.StatusUpdate
import com.example.ui.MobiChatViewModel

internal class SaveStatusMediaRef(private val receiver: MobiChatViewModel) : Function1<StatusUpdate, Unit> {

    override fun invoke(status: StatusUpdate) {

        receiver.saveStatusMedia(status)

    }

}
