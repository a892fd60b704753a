/*
 * Offers one static method, m, whose empty body does nothing when called.
 */
package com.example.ui.screens;

public abstract class PrivacyAndBusinessSheetsKt$$ExternalSyntheticApiModelOutline1 {
    public static void m() {
    }
}
