/*
 * Binds toggleCallSpeaker of one MobiChatViewModel as a function with no arguments.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleCallSpeakerReference(private val receiver: MobiChatViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.toggleCallSpeaker()
    }
}
