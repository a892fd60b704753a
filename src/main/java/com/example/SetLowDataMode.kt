/*
 * Exposes setLowDataMode as a Boolean function, passing the flag to the view model unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SetLowDataMode(private val viewModel: MobiChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setLowDataMode(enabled)
    }
}
