/*
 * Holds the app's pricing settings: a payment switch, free-day count, UGX and USD subscription
 * prices, a business monthly price, lifetime prices and payment contact numbers.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * All fields default, so an empty record means payments off and 30 free days; with the defaults,
 * three months at 12_000 UGX costs less than three monthly payments of 5_000 (15_000).
 */
@Keep
data class OzaraPricingConfig(
    val paymentEnabled: Boolean = false,
    val freeDays: Int = 30,
    // ── UGX prices ────────────────────────────────────────
    val priceUGXMonthly:  Long = 5_000L,
    val priceUGX3Months:  Long = 12_000L,
    val priceUGXYearly:   Long = 50_000L,
    // ── USD prices ────────────────────────────────────────
    val priceUSDMonthly:  Long = 2L,
    val priceUSD3Months:  Long = 5L,
    val priceUSDYearly:   Long = 20L,
    // ── Business tier account pricing ─────────────────────
    val priceBusinessUGXMonthly: Long = 15_000L,
    // ── Lifetime access ───────────────────────────────────
    val priceLifetimeUGX: Long = 100_000L,
    val priceLifetimeUSD: Long = 30L,
    // ── Payment contact ───────────────────────────────────
    val whatsappNumber:   String = "+256700000000",
    val momoNumber:       String = "+256700000000",
    val updatedAtMs:      Long = 0L,
)
