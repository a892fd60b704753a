/*
 * Text for sizes, times and presence shown in lists and bubbles. Message times use the app's home
 * zone, Africa/Kampala, in 24-hour form; list times and last seen use the device's zone.
 */
package com.example.ui.components

import com.example.data.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// 1536 gives "1.5 KB", 5_242_880 gives "5.0 MB".
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

fun formatTime24hKampala(date: Date): String =
    SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Africa/Kampala") }.format(date)

private fun isSameDay(a: Date, b: Date): Boolean {
    val ca = Calendar.getInstance().apply { time = a }
    val cb = Calendar.getInstance().apply { time = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

// Today's times show the clock, older ones the day and month; no time gives "".
fun formatTimeShort(ts: Timestamp?): String {
    val date = ts?.toDate() ?: return ""
    val pattern = if (isSameDay(date, Date())) "HH:mm" else "dd MMM"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}

fun formatLastSeen(lastSeen: Timestamp?, online: Boolean): String {
    if (online) return "online"
    val date = lastSeen?.toDate() ?: return "last seen recently"
    val now = Date()
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    return when {
        isSameDay(date, now) -> "last seen today at $time"
        isSameDay(date, Date(now.time - 86_400_000L)) -> "last seen yesterday at $time"
        else -> "last seen " + SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date)
    }
}
