/*
 * Declares an empty internal abstract class with no fields or methods.
 */
package com.example.notifications

internal /* synthetic */ abstract class MobiNotificationHelperExternalSyntheticApiModelOutline2
