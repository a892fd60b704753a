/*
 * Exposes deletion of saved media as a function value keyed by the media URL.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteSavedMediaFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(url: String) {
        receiver.deleteSavedMedia(url)
    }
}
