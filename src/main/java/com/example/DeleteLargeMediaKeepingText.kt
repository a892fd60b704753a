/*
 * Exposes deleteLargeMediaKeepingText as a function of one nullable string, forwarded as is,
 * including null.
 */
package com.example

import com.example.ui.MobiChatViewModel

class DeleteLargeMediaKeepingText(private val viewModel: MobiChatViewModel) : Function1<String?, Unit> {
    override fun invoke(chatId: String?) {
        viewModel.deleteLargeMediaKeepingText(chatId)
    }
}
