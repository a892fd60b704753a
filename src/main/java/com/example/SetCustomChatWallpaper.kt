/*
 * Exposes setCustomChatWallpaper as a function of one nullable string, and null passes straight
 * through.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SetCustomChatWallpaper(private val viewModel: MobiChatViewModel) : Function1<String?, Unit> {
    override fun invoke(path: String?) {
        viewModel.setCustomChatWallpaper(path)
    }
}
