/*
 * Error handler for the country control flow that swallows every error, cancellation included.
 */
package com.example.ui

import com.example.data.CountryControlConfig
import kotlinx.coroutines.flow.FlowCollector

private inline fun FlowCollector<CountryControlConfig>.ignoreCountryControlError(error: Throwable) = Unit
