/*
 * A shared do-nothing callback for places that need a parameterless action.
 */
package com.example.ui.screens

object NoOpAction : () -> Unit { override fun invoke() {} }
