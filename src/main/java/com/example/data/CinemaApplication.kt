/*
 * Holds one application tied to a group, with the applicant's details, chosen movie types, two
 * merchant codes and the review outcome.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * The status starts as "PENDING", and rejectionReason and reviewedBy default to empty strings
 * rather than null.
 */
@Keep
data class CinemaApplication(
    val id: String = "",
    val groupId: String = "",
    val groupName: String = "",
    val applicantUid: String = "",
    val applicantName: String = "",
    val phoneNumber: String = "",
    val idProofB64: String? = null,
    val movieTypes: List<String> = emptyList(),
    val mtnMerchantCode: String = "",
    val airtelMerchantCode: String = "",
    val merchantName: String = "",
    val status: String = "PENDING",
    val rejectionReason: String = "",
    val reviewedBy: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
