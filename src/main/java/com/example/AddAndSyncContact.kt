/*
 * Adapts the view model's addAndSyncContact into a four-argument function. It takes three strings
 * plus a callback, and that callback receives the matched user (or null), the normalized phone and
 * an error. All four arguments are forwarded unchanged, and this class never invokes the callback itself.
 */
package com.example

import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel

class AddAndSyncContact(private val viewModel: MobiChatViewModel) : Function4<String, String, String, @ParameterName(name = "callback") Function3<@ParameterName(name = "matchedUser") UserPublic?, @ParameterName(name = "normalizedPhone") String, @ParameterName(name = "error") String?, Unit>, Unit> {
    override fun invoke(name: String, countryDial: String, rawPhone: String, onResult: Function3<@ParameterName(name = "matchedUser") UserPublic?, @ParameterName(name = "normalizedPhone") String, @ParameterName(name = "error") String?, Unit>) {
        viewModel.addAndSyncContact(name, countryDial, rawPhone, onResult)
    }
}
