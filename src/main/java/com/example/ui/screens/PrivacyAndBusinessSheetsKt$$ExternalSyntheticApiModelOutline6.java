/*
 * Casts any object to BiometricPrompt.AuthenticationCallback. A non-null object of another type
 * throws ClassCastException.
 */
package com.example.ui.screens;

import android.hardware.biometrics.BiometricPrompt;

public abstract class PrivacyAndBusinessSheetsKt$$ExternalSyntheticApiModelOutline6 {
    public static BiometricPrompt.AuthenticationCallback m(Object obj) {
        return (BiometricPrompt.AuthenticationCallback) obj;
    }
}
