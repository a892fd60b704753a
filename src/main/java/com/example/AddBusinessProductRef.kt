/*
 * Callable object that hands each BusinessProductItem it receives straight to the view model's
 * addBusinessProduct.
 */
package com.example

import com.example.data.BusinessProductItem
import com.example.ui.MobiChatViewModel

class AddBusinessProductRef(private val viewModel: MobiChatViewModel) : (BusinessProductItem) -> Unit {
    override fun invoke(product: BusinessProductItem) {
        viewModel.addBusinessProduct(product)
    }
}
