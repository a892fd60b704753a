/*
 * Click handler that hides the contacts sheet by setting its flag to false, then passes the chosen
 * user to onStartDirectChat.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

class StartDirectChatFromSheetA(val onStartDirectChat: Function1<UserPublic, *>, val user: UserPublic, val showContactsSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showContactsSheet.value = false
        onStartDirectChat.invoke(user)
    }
}
