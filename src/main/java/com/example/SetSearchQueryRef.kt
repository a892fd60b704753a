/*
 * Callable object that passes its query string unchanged to the view model's setSearchQuery.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SetSearchQueryRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setSearchQuery(query)
    }
}
