/*
 * Adapts updateProfileDetails into a six-argument function taking two required strings, three
 * nullable strings and a no-argument callback, all forwarded unchanged to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class UpdateProfileDetails(private val viewModel: MobiChatViewModel) : Function6<String, String, String?, String?, String?, Function0<Unit>, Unit> {
    override fun invoke(username: String, displayName: String, bio: String?, phoneNumber: String?, email: String?, onDone: Function0<Unit>) {
        viewModel.updateProfileDetails(username, displayName, bio, phoneNumber, email, onDone)
    }
}
