/*
 * Holds a fixed in-memory list of countries and answers lookups against it: by phone prefix, by
 * ISO-2 code, and by a user's country. Phone lookups use a copy of the list sorted by dial code
 * length, so longer codes are tried before shorter ones. Device detection tries the phone prefix
 * first and then the default locale, and per-user resolution builds on that detection. Every
 * fallback ends at "UG".
 */
package com.example.data

import java.util.Locale

object CountryCatalog {
    // Curated list (ISO-2 code, name, dial code, flag).
    private val countries = listOf(
        CountryInfo("UG", "Uganda", "+256", "🇺🇬"),
        CountryInfo("KE", "Kenya", "+254", "🇰🇪"),
        CountryInfo("TZ", "Tanzania", "+255", "🇹🇿"),
        CountryInfo("RW", "Rwanda", "+250", "🇷🇼"),
        CountryInfo("BI", "Burundi", "+257", "🇧🇮"),
        CountryInfo("SS", "South Sudan", "+211", "🇸🇸"),
        CountryInfo("CD", "DR Congo", "+243", "🇨🇩"),
        CountryInfo("ET", "Ethiopia", "+251", "🇪🇹"),
        CountryInfo("SO", "Somalia", "+252", "🇸🇴"),
        CountryInfo("NG", "Nigeria", "+234", "🇳🇬"),
        CountryInfo("GH", "Ghana", "+233", "🇬🇭"),
        CountryInfo("ZA", "South Africa", "+27", "🇿🇦"),
        CountryInfo("ZM", "Zambia", "+260", "🇿🇲"),
        CountryInfo("ZW", "Zimbabwe", "+263", "🇿🇼"),
        CountryInfo("MW", "Malawi", "+265", "🇲🇼"),
        CountryInfo("CM", "Cameroon", "+237", "🇨🇲"),
        CountryInfo("EG", "Egypt", "+20", "🇪🇬"),
        CountryInfo("MA", "Morocco", "+212", "🇲🇦"),
        CountryInfo("US", "United States", "+1", "🇺🇸"),
        CountryInfo("GB", "United Kingdom", "+44", "🇬🇧"),
        CountryInfo("CA", "Canada", "+1", "🇨🇦"),
        CountryInfo("DE", "Germany", "+49", "🇩🇪"),
        CountryInfo("FR", "France", "+33", "🇫🇷"),
        CountryInfo("IT", "Italy", "+39", "🇮🇹"),
        CountryInfo("ES", "Spain", "+34", "🇪🇸"),
        CountryInfo("AE", "United Arab Emirates", "+971", "🇦🇪"),
        CountryInfo("SA", "Saudi Arabia", "+966", "🇸🇦"),
        CountryInfo("IN", "India", "+91", "🇮🇳"),
        CountryInfo("PK", "Pakistan", "+92", "🇵🇰"),
        CountryInfo("CN", "China", "+86", "🇨🇳"),
        CountryInfo("JP", "Japan", "+81", "🇯🇵"),
        CountryInfo("BR", "Brazil", "+55", "🇧🇷"),
        CountryInfo("AU", "Australia", "+61", "🇦🇺")
    )

    // Longest dial codes first so the most specific prefix wins.
    private val byDialPrefixDesc = countries.sortedByDescending { it.dialCode.length }

    fun getCountries(): List<CountryInfo> = countries

    /**
     * Spaces and hyphens are removed, so "+256 772-000" becomes "+256772000" and matches Uganda.
     * Every dial code starts with "+", so a number without a leading "+" returns null. The sort is
     * stable, so "+1" numbers always resolve to US, which comes before CA.
     */
    fun fromDialCodeOrPhone(phone: String?): CountryInfo? {
        val clean = phone?.trim().orEmpty().replace(" ", "").replace("-", "")
        if (clean.isBlank()) return null
        return byDialPrefixDesc.firstOrNull { clean.startsWith(it.dialCode) }
    }

    fun detectDeviceCountryCode(phoneNumber: String? = null): String {
        // Priority: phone prefix -> device locale country
        fromDialCodeOrPhone(phoneNumber)?.let { return it.code }
        val locale = Locale.getDefault().country.uppercase(Locale.US)
        // The default locale's country is used only if it is in the list. An empty or unlisted
        // country gives "UG".
        return countries.firstOrNull { it.code == locale }?.code ?: "UG"
    }

    /**
     * The match ignores case. An unknown code is returned as it was given.
     */
    fun countryNameForCode(code: String): String =
        countries.firstOrNull { it.code.equals(code, ignoreCase = true) }?.name ?: code

    fun resolveUserCountryCode(
        user: UserPublic,
        overrideMap: Map<String, String>,
        myUid: String,
        myPhoneNumber: String?
    ): String {
        // A non-blank override for the user always wins. Without one, the current user gets device
        // detection and every other user gets "UG".
        return overrideMap[user.userId]?.takeIf { it.isNotBlank() }
            ?: if (user.userId == myUid) detectDeviceCountryCode(myPhoneNumber) else "UG"
    }

}
