/*
 * Wraps the admin action that adds a TV channel as a four-argument function, for callers that hold
 * only the view model.
 */
package com.example

import com.example.data.TvCategory
import com.example.ui.MobiChatViewModel

class AdminAddTvChannelFunction(
    private val receiver: MobiChatViewModel
) : Function4<String, String, String, TvCategory, Unit> {

    override fun invoke(
        name: String,
        streamUrl: String,
        logoUrl: String,
        category: TvCategory
    ) {
        // Arguments keep their declared order: name, stream URL, logo URL, then category, and the
        // first three are all strings.
        receiver.adminAddTvChannel(
            name,
            streamUrl,
            logoUrl,
            category
        )
    }
}
