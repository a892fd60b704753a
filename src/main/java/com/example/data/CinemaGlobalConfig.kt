/*
 * An app-wide cinema setting whose watermark flag defaults to on, plus an update time.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class CinemaGlobalConfig(
    val watermarkEnabled: Boolean = true,
    val updatedAt: Timestamp? = null
)
