/*
 * Adapts the view model's addAndSyncContact into a four-argument function. It takes three strings
 * plus a callback, and that callback receives the matched user (or null), the normalized phone and
 * an error. All four arguments are forwarded unchanged, and this class never invokes the callback itself.
 */
package com.example

import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel

class AddAndSyncContact(private val viewModel: MobiChatViewModel) : Function4<String, String, String, @ParameterName(name = "callback") Function3<@ParameterName(name = "matchedUser") UserPublic?, @ParameterName(name = "normalizedPhone") String, @ParameterName(name = "error") String?, Unit>, Unit> {
    override fun invoke(p1: String, p2: String, p3: String, p4: Function3<@ParameterName(name = "matchedUser") UserPublic?, @ParameterName(name = "normalizedPhone") String, @ParameterName(name = "error") String?, Unit>) {
        viewModel.addAndSyncContact(p1, p2, p3, p4)
    }
}
