/*
 * Callable object that forwards its search string unchanged to the view model's
 * searchDirectoryUsers.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SearchDirectoryUsersRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.searchDirectoryUsers(query)
    }
}
