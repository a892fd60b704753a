/*
 * Wraps the view model as a no-argument function whose every call runs refreshVaultFiles.
 */
package com.example

import com.example.ui.MobiChatViewModel

internal class RefreshVaultFilesRef(private val receiver: MobiChatViewModel) : Function0<Unit> {

    override fun invoke() {

        receiver.refreshVaultFiles()

    }

}
