/*
 * Creates a new BiometricPrompt.Builder for the given Context, an Android class present from API
 * level 28.
 */
package com.example.ui.screens;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public abstract class PrivacyAndBusinessSheetsKt$$ExternalSyntheticApiModelOutline0 {
    public static BiometricPrompt.Builder m(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
