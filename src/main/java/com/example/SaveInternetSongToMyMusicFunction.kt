/*
 * Turns saving an internet song to My Music into a function value that takes the song object and
 * forwards it unchanged.
 */
package com.example

import com.example.data.InternetSong
import com.example.ui.MobiChatViewModel

class SaveInternetSongToMyMusicFunction(
    private val receiver: MobiChatViewModel
) : Function1<InternetSong, Unit> {

    override fun invoke(song: InternetSong) {
        receiver.saveInternetSongToMyMusic(song)
    }
}
