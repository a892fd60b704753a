/*
 * Function object that hides the dial picker and then starts a voice call with the stored user.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.UserPublic

class StartVoiceCallAction(
    private val onStartVoiceCall: (UserPublic) -> Unit,
    private val user: UserPublic,
    private val showDialPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hiding the picker runs before the callback.
        showDialPicker.value = false
        onStartVoiceCall(user)
    }
}
