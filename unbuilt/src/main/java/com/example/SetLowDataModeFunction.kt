/*
 * Wraps the view model's low-data-mode setter as a function that receives the new enabled flag.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SetLowDataModeFunction(
    private val receiver: MobiChatViewModel
) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        receiver.setLowDataMode(enabled)
    }
}
