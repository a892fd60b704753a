/*
 * Wraps the view model as a one-Boolean function that hands its flag unchanged to
 * setOnlineStatusVisible.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetOnlineStatusVisibleRef(private val receiver: MobiChatViewModel) : Function1<Boolean, Unit> {

    override fun invoke(visible: Boolean) {

        receiver.setOnlineStatusVisible(visible)

    }

}
