/*
 * Binds toggleCallMute of one MobiChatViewModel as a function with no arguments.
 */
package com.example

import com.example.ui.MobiChatViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

class ToggleCallMuteReference(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, MobiChatViewModel::class.java, "toggleCallMute", "toggleCallMute()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as MobiChatViewModel).toggleCallMute()
    }
}
