/*
 * Adapts updateProfileDetails into a six-argument function taking two required strings, three
 * nullable strings and a no-argument callback, all forwarded unchanged to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class UpdateProfileDetails(private val viewModel: MobiChatViewModel) : Function6<String, String, String?, String?, String?, Function0<Unit>, Unit> {
    override fun invoke(p1: String, p2: String, p3: String?, p4: String?, p5: String?, p6: Function0<Unit>) {
        viewModel.updateProfileDetails(p1, p2, p3, p4, p5, p6)
    }
}
