/*
 * Lets the view model serve as a one-String function that forwards its argument to
 * deleteVaultFile.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class DeleteVaultFileRef(private val receiver: MobiChatViewModel) : Function1<String, Unit> {

    override fun invoke(fileName: String) {

        receiver.deleteVaultFile(fileName)

    }

}
