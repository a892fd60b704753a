/*
 * Adapts addCustomSticker into a two-string function, passing both arguments to the view model
 * unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class AddCustomSticker(private val viewModel: MobiChatViewModel) : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        viewModel.addCustomSticker(p1, p2)
    }
}
