/*
 * Declares an abstract class with no members, so it holds no state.
 */
package com.example.ui.screens;

public abstract class PrivacyAndBusinessSheetsKt$$ExternalSyntheticApiModelOutline2 {
}
