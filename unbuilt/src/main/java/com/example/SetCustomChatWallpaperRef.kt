/*
 * Adapts the view model into a nullable-String function, passing the value, null included, to
 * setCustomChatWallpaper.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class SetCustomChatWallpaperRef(private val receiver: MobiChatViewModel) : Function1<String?, Unit> {

    override fun invoke(p0: String?) {

        receiver.setCustomChatWallpaper(p0)

    }

}
