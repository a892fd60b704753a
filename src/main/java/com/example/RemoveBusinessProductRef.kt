/*
 * Callable object that forwards its string argument unchanged to the view model's
 * removeBusinessProduct.
 */
package com.example

import com.example.ui.MobiChatViewModel

class RemoveBusinessProductRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(productId: String) {
        viewModel.removeBusinessProduct(productId)
    }
}
