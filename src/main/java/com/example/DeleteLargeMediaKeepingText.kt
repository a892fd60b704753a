/*
 * Exposes deleteLargeMediaKeepingText as a function of one nullable string, forwarded as is,
 * including null.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteLargeMediaKeepingText(private val viewModel: MobiChatViewModel) : Function1<String?, Unit> {
    override fun invoke(p1: String?) {
        viewModel.deleteLargeMediaKeepingText(p1)
    }
}
