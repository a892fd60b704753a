/*
 * Wraps the view model as a Boolean function that hands its flag to setGhostMode.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetGhostModeRef(private val receiver: MobiChatViewModel) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {

        receiver.setGhostMode(enabled)

    }

}
