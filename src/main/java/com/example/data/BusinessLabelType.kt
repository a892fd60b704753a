/*
 * Defines a fixed set of business labels, each with a stored key, a display name and an ARGB color
 * packed into a Long.
 */
package com.example.data

enum class BusinessLabelType(val key: String, val label: String, val colorHex: Long) {
    NONE("NONE", "None", 0xFF71717A),
    NEW_CUSTOMER("NEW_CUSTOMER", "New Customer", 0xFF0EA5E9),
    VIP("VIP", "VIP", 0xFFF59E0B),
    PENDING("PENDING", "Pending Payment", 0xFF075E54),
    PAID("PAID", "Paid", 0xFF22C55E)
}
