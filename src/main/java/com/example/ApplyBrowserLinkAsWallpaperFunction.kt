/*
 * Exposes applying a link as wallpaper as a function that takes the URL and a completion callback,
 * both handed to the view model unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ApplyBrowserLinkAsWallpaperFunction(
    private val receiver: MobiChatViewModel
) : Function2<String, Function1<Boolean, Unit>, Unit> {

    override fun invoke(url: String, onComplete: Function1<Boolean, Unit>) {
        receiver.applyBrowserLinkAsWallpaper(
            url,
            onComplete
        )
    }
}
