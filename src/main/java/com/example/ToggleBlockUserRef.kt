/*
 * Adapts the view model into a two-String function that forwards both strings, in order, to
 * toggleBlockUser.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class ToggleBlockUserRef(private val receiver: MobiChatViewModel) : Function2<String, String, Unit> {

    override fun invoke(userId: String, userName: String) {

        receiver.toggleBlockUser(userId, userName)

    }

}
