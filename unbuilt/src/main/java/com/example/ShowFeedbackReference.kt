/*
 * Adapts MobiChatViewModel.showFeedback, bound to one view model, into a function that takes a
 * String.
 */
package com.example

import com.example.ui.MobiChatViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

class ShowFeedbackReference(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, MobiChatViewModel::class.java, "showFeedback", "showFeedback(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as MobiChatViewModel).showFeedback(p1)
    }
}
