/*
 * Finds web addresses in plain message text and turns them into styled, tappable text.
 * findUrlSpans runs the regex, skips matches that sit inside a longer word or after '@', trims
 * trailing punctuation and keeps each span with its browser-ready URL. buildLinkedAnnotatedString
 * underlines those ranges and tags each with its URL for a tap handler, and openUrlInBrowser
 * launches a view intent.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

/** Kotlin [String] indices match [AnnotatedString] spans. */
object LinkDetection {

    val urlPattern = Regex(
        """(?:https?://[^\s<>"'\]\)]+|www\.[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)+(?:[/:?#][^\s<>"'\]\)]*)?|(?:[A-Za-z0-9-]+\.)+(?:com|org|net|io|co|app|dev|edu|gov|me|tv|ly|be|gl|in|uk|ug|ke|ng|za|info|biz|ai|gg|xyz)(?![A-Za-z0-9-])(?:[/:?#][^\s<>"'\]\)]*)?)""",
        RegexOption.IGNORE_CASE
    )

    val trailingPunctuation = setOf('.', ',', '!', '?', ':', ';', '"', '\'')

    fun normalizeUrlForBrowser(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> "https://$trimmed"
        }
    }

    fun findUrlSpans(text: String): List<DetectedUrlSpan> {
        if (text.isBlank()) return emptyList()
        val spans = mutableListOf<DetectedUrlSpan>()
        for (match in urlPattern.findAll(text)) {
            val prev = match.range.first
            if (prev > 0) {
                val before = text[prev - 1]
                if (before == '@' || before.isLetterOrDigit()) continue
            }
            var raw = text.substring(match.range)
            var end = match.range.last + 1
            var shouldTrim = true
            while (raw.isNotEmpty() && shouldTrim) {
                val last = raw.last()
                shouldTrim = last in trailingPunctuation ||
                    (last == ')' &&
                        raw.count { it == ')' } > raw.count { it == '(' })
                if (shouldTrim) {
                    raw = raw.dropLast(1)
                    end--
                }
            }
            if (raw.isNotBlank() && raw.contains('.')) {
                spans += DetectedUrlSpan(
                    start = match.range.first,
                    end = end,
                    rawUrl = raw,
                    normalizedUrl = normalizeUrlForBrowser(raw)
                )
            }
        }
        return spans
    }

    fun buildLinkedAnnotatedString(
        text: String,
        linkColor: Color
    ): AnnotatedString {
        val spans = findUrlSpans(text)
        if (spans.isEmpty()) return AnnotatedString(text)
        return buildAnnotatedString {
            append(text)
            spans.forEach { span ->
                addStyle(
                    SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline
                    ),
                    start = span.start,
                    end = span.end
                )
                // The "URL" tag stores the normalized address over the same range as the
                // underline, so a tap offset can be looked up.
                addStringAnnotation(
                    tag = "URL",
                    annotation = span.normalizedUrl,
                    start = span.start,
                    end = span.end
                )
            }
        }
    }

    fun openUrlInBrowser(context: Context, rawUrl: String): Boolean {
        return try {
            // The input is normalized again because callers may pass text without a scheme.
            // NEW_TASK allows launching from a context that is not an Activity, and any exception,
            // such as no app to handle the intent, returns false.
            val uri = Uri.parse(normalizeUrlForBrowser(rawUrl))
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
