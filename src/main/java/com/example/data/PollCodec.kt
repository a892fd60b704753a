/*
 * Turns a poll into a JSON string and back, with decode returning null for any input it cannot
 * accept.
 */
package com.example.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes and decodes a poll as a small JSON document:
 *
 *   `{"q":"Best time?","opts":["Morning","Evening"],"multi":false}`
 *
 * Options are trimmed, blank ones dropped, and at most eight are encoded. A decoded poll needs a
 * non-blank question and at least two options.
 */
object PollCodec {
    fun encode(question: String, options: List<String>, allowMultiple: Boolean = false): String {
        val obj = JSONObject()
        obj.put("q", question.trim())
        obj.put("multi", allowMultiple)
        val arr = JSONArray()
        // Trimming comes before the blank filter, so whitespace-only options drop, and the cap
        // applies after filtering: ten inputs with two blanks keep the first eight non-blank.
        options.map { it.trim() }.filter { it.isNotBlank() }.take(8).forEach { arr.put(it) }
        obj.put("opts", arr)
        return obj.toString()
    }

    fun decode(raw: String): PollPayload? {
        // Malformed JSON throws inside the try and ends up as null, not an exception for the
        // caller.
        return try {
            val obj = JSONObject(raw)
            // optString gives an empty string for a missing key, which the blank check below
            // rejects.
            val q = obj.optString("q").trim()
            val multi = obj.optBoolean("multi", false)
            val arr = obj.optJSONArray("opts")
            val opts = if (arr != null) {
                List(arr.length()) { i -> arr.optString(i).trim() }.filter { it.isNotBlank() }
            } else emptyList()
            // encode does not enforce two options, so ["A", " "] encodes but decodes to null.
            if (q.isBlank() || opts.size < 2) null else PollPayload(q, opts, multi)
        } catch (_: Exception) {
            null
        }
    }
}
