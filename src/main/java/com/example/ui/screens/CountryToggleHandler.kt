/*
 * Turns a flip of one country's switch into a pending confirmation instead of changing access
 * directly. It only writes a non-null AdminPendingConfirmation into the shared state. The access
 * change happens only when that confirmation's onConfirm, a CountryToggleAction carrying the
 * requested direction, is run.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.CountryInfo
import com.example.ui.MobiChatViewModel

internal class CountryToggleHandler(
    private val country: CountryInfo,
    private val viewModel: MobiChatViewModel,
    private val pendingConfirm: MutableState<AdminPendingConfirmation?>,
) : (Boolean) -> Unit {
    /**
     * wantOn is the switch's requested new state, not the current one. Flipping an enabled country
     * gives false, which yields the "Switch OFF" title and isDestructive = true.
     */
    override fun invoke(wantOn: Boolean) {
        pendingConfirm.value = AdminPendingConfirmation(
            title = if (wantOn) "Enable ${country.name}?" else "Switch OFF ${country.name}?",
            message = if (wantOn) {
                "Restore OZARA+ access for users in ${country.name}."
            } else {
                "Switch OFF OZARA+ for all users in ${country.name}?"
            },
            isDestructive = !wantOn,
            onConfirm = CountryToggleAction(viewModel, country, wantOn),
        )
    }
}
