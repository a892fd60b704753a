/*
 * Holds one business profile's settings as an immutable value: listing details, auto-reply
 * messages, payment numbers and link, creator and referral tallies, and an ad campaign.
 */
package com.example.data

/**
 * Every field has a default, so a no-argument construction yields a disabled profile with blank
 * contact and payment fields; change values through the generated copy().
 */
data class BusinessProfileConfig(
    val enabled: Boolean = false,
    val businessName: String = "",
    val category: String = "Retail & Services",
    val address: String = "",
    val hours: String = "Mon–Sat 8:00 AM – 8:00 PM",
    val mapCoords: String = "0.3476° N, 32.5825° E (Kampala)",
    val greetingMessage: String = "Welcome! Thanks for reaching out to our business on OLI OTYA.",
    val awayMessage: String = "We are currently away and will reply as soon as possible.",
    val awayEnabled: Boolean = false,
    val mtnMomoNumber: String = "",
    val airtelMoneyNumber: String = "",
    val cardPayLink: String = "",
    val creatorAccountEnabled: Boolean = false,
    val creatorFollowers: Int = 0,
    val creatorEarningsUgx: Long = 0,
    val referralCode: String = "",
    val referralInvites: Int = 0,
    val referralBonusUgx: Long = 0,
    val adsCampaignTitle: String = "",
    val adsBudgetUgx: Long = 0,
    val adsActive: Boolean = false
)
