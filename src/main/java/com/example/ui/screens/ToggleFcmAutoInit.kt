/*
 * Passes the boolean it receives straight to the view model's FCM auto-init toggle.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class ToggleFcmAutoInit(private val viewModel: MobiChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleFcmAutoInit(enabled)
    }
}
