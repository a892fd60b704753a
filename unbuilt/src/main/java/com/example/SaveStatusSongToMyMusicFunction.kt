/*
 * Exposes saving a status's song to My Music as a function that passes the whole status update to
 * the view model.
 */
package com.example

import com.example.data.StatusUpdate
import com.example.ui.MobiChatViewModel

class SaveStatusSongToMyMusicFunction(
    private val receiver: MobiChatViewModel
) : Function1<StatusUpdate, Unit> {

    override fun invoke(status: StatusUpdate) {
        receiver.saveStatusSongToMyMusic(status)
    }
}
