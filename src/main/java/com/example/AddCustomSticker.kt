/*
 * Adapts addCustomSticker into a two-string function, passing both arguments to the view model
 * unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class AddCustomSticker(private val viewModel: MobiChatViewModel) : Function2<String, String, Unit> {
    override fun invoke(label: String, imageBase64: String) {
        viewModel.addCustomSticker(label, imageBase64)
    }
}
