/*
 * Takes a JSON array of strings sent from page JavaScript and keeps only trimmed http and https
 * links. It then passes at most 20 unique links, in first-seen order, to the callback.
 */
package com.example.ui.screens

import android.webkit.JavascriptInterface
import org.json.JSONArray

class OzaraBrowserJsBridge(private val onDetectedLinks: (List<String>) -> Unit) {
    @JavascriptInterface
    fun reportPageMedia(jsonArrayStr: String) {
        // Any exception is swallowed, whether from bad JSON or from the callback. On bad JSON the
        // callback is not called.
        runCatching {
            val arr = JSONArray(jsonArrayStr)
            val out = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val href = arr.optString(i).trim()
                if (href.startsWith("http://") || href.startsWith("https://")) out.add(href)
            }
            onDetectedLinks(out.distinct().take(20))
        }
    }
}
