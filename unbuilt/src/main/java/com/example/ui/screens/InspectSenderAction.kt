/*
 * Handler that sets the inspected user to the sender; a null sender leaves it unchanged.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.UserPublic

class InspectSenderAction(private val senderObj: UserPublic?, private val inspectingUser: MutableState<UserPublic?>) : () -> Unit {
    override fun invoke() {
        if (senderObj != null) inspectingUser.value = senderObj
    }
}
