/*
 * Adapts link saving into a three-argument function: the title, the URL and a category that may be
 * null all go straight to the view model.
 */
package com.example

import com.example.data.LocalLinkCategory
import com.example.ui.MobiChatViewModel

class SaveBrowserLinkFunction(
    private val receiver: MobiChatViewModel
) : Function3<String, String, LocalLinkCategory?, Unit> {

    override fun invoke(title: String, url: String, category: LocalLinkCategory?) {
        receiver.saveBrowserLink(title, url, category)
    }
}
