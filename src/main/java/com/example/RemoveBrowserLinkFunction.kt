/*
 * Turns the view model's browser link removal into a function value that takes the link ID.
 */
package com.example

import com.example.ui.MobiChatViewModel

class RemoveBrowserLinkFunction(
    private val receiver: MobiChatViewModel
) : Function1<String, Unit> {

    override fun invoke(id: String) {
        receiver.removeBrowserLink(id)
    }
}
