/*
 * Binds switchCallCamera of one MobiChatViewModel as a function with no arguments.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SwitchCallCameraReference(private val receiver: MobiChatViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.switchCallCamera()
    }
}
