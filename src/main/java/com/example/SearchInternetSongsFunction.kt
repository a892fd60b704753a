/*
 * Wraps internet song search as a function value that forwards the query text to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SearchInternetSongsFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(query: String) {
        receiver.searchInternetSongs(query)
    }
}
