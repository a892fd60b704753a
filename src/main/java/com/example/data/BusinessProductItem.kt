/*
 * Holds one product listing, with the price kept as text. Defaults are UGX currency, a stock of 10
 * and an empty description.
 */
package com.example.data

import androidx.compose.runtime.Immutable

@Immutable
data class BusinessProductItem(
    val id: String,
    val title: String,
    val priceText: String,
    val currency: String = "UGX",
    val stock: Int = 10,
    val description: String = "",
    val imageB64: String? = null
)
