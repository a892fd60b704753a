/*
 * Wraps the view model as a one-Boolean function that hands its flag unchanged to
 * setAppLockEnabled.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetAppLockEnabledRef(private val receiver: MobiChatViewModel) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {

        receiver.setAppLockEnabled(enabled)

    }

}
