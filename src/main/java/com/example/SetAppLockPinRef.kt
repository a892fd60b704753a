/*
 * Adapts the view model into a nullable-String function that passes any value, null included, to
 * setAppLockPin.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetAppLockPinRef(private val receiver: MobiChatViewModel) : Function1<String?, Unit> {

    override fun invoke(pinPlain: String?) {

        receiver.setAppLockPin(pinPlain)

    }

}
