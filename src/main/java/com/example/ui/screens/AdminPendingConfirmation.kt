package com.example.ui.screens

/**
 * Holds the pending confirmation state for an admin action.
 */
data class AdminPendingConfirmation(
    val title: String,
    val message: String,
    val confirmLabel: String = "Confirm",
    val isDestructive: Boolean = false,
    val onConfirm: () -> Unit
)
