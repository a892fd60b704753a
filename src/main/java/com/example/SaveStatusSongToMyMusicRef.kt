/*
 * Turns the view model into a function of one StatusUpdate that hands the update straight to
 * saveStatusSongToMyMusic.
 */
package com.example

import com.example.data.StatusUpdate
import com.example.ui.MobiChatViewModel

internal class SaveStatusSongToMyMusicRef(private val receiver: MobiChatViewModel) : Function1<StatusUpdate, Unit> {

    override fun invoke(status: StatusUpdate) {

        receiver.saveStatusSongToMyMusic(status)

    }

}
