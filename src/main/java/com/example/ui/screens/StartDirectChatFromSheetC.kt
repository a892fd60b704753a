/*
 * When invoked, sets showContactsSheet to false to dismiss the sheet, then hands the selected user
 * to onStartDirectChat.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.UserPublic

class StartDirectChatFromSheetC(val onStartDirectChat: Function1<UserPublic, *>, val user: UserPublic, val showContactsSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showContactsSheet.value = false
        onStartDirectChat.invoke(user)
    }
}
