/*
 * Wraps the view model as a one-Boolean function that hands its flag unchanged to
 * setSpamDetectorEnabled.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetSpamDetectorEnabledRef(private val receiver: MobiChatViewModel) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {

        receiver.setSpamDetectorEnabled(enabled)

    }

}
