/*
 * Adds or removes a country code in the disabled set, saves the new config stamped with the
 * current time, then posts feedback.
 */
package com.example.ui

import com.example.data.CountryCatalog
import com.example.data.CountryControlConfig
import com.example.data.adminSetCountryControl
import java.util.Locale

suspend fun MobiChatViewModel.toggleCountry(countryCode: String, enableCountry: Boolean) {
    // Normalizing means " us" and "US" map to the same entry.
    val code = countryCode.trim().uppercase(Locale.ROOT)
    val current = countryControl.value.disabledCountryCodes.toMutableSet()
    if (enableCountry) {
        // Set semantics make repeating the same toggle harmless.
        current.remove(code)
    } else {
        current.add(code)
    }
    val updated = CountryControlConfig(
        current,
        System.currentTimeMillis()
    )
    repository.adminSetCountryControl(updated)
    val name = CountryCatalog.countryNameForCode(code)
    _feedbackMessage.value = if (enableCountry) "$name service ENABLED" else "$name service DISABLED"
}
