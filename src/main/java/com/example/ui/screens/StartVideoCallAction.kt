/*
 * Function object that hides the dial picker and then starts a video call with the stored user.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.UserPublic

class StartVideoCallAction(
    private val onStartVideoCall: (UserPublic) -> Unit,
    private val user: UserPublic,
    private val showDialPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The picker is closed first, before the callback runs.
        showDialPicker.value = false
        onStartVideoCall(user)
    }
}
