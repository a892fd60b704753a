/*
 * Binds toggleCallVideo of one MobiChatViewModel as a function with no arguments.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleCallVideoReference(private val receiver: MobiChatViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.toggleCallVideo()
    }
}
