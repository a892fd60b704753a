/*
 * Callable object usable as an (Int) -> Unit, passing its integer unchanged to
 * setSelfDestructDays.
 */
package com.example

import com.example.ui.MobiChatViewModel

class SetSelfDestructDaysRef(private val viewModel: MobiChatViewModel) : (Int) -> Unit {
    override fun invoke(days: Int) {
        viewModel.setSelfDestructDays(days)
    }
}
