/*
 * Adapts the view model into a (String, Boolean) function that passes both arguments unchanged to
 * toggleLikeStatus.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class ToggleLikeStatusRef(private val receiver: MobiChatViewModel) : Function2<String, Boolean, Unit> {

    override fun invoke(statusId: String, currentlyLiked: Boolean) {

        receiver.toggleLikeStatus(statusId, currentlyLiked)

    }

}
