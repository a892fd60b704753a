/*
 * Zero-argument callable that triggers the view model's scanContacts each time it is invoked.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ScanContactsRef(private val viewModel: MobiChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scanContacts()
    }
}
