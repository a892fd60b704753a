/*
 * Supplies request settings and a self-contained web page for playing live HLS streams. Callers
 * retrying a failed stream can pass an attempt counter to userAgentForAttempt to cycle through a
 * fixed set of agent strings, and send hlsRequestHeaders alongside it. buildHlsWebPlayerHtml
 * returns a complete HTML document that loads a given playlist URL into a video element.
 */
package com.example.data

/**
 * Rotating HLS user agents, request headers and a web player page for live TV streams.
 */
object LiveTvPlaybackConfig {

    /**
     * Order matters: attempt 0 gets the first entry and later attempts wrap around.
     */
    private val userAgents = listOf(
        "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36",
        "Lavf/60.3.100",
        "VLC/3.0.20 LibVLC/3.0.20"
    )

    /**
     * Negative attempts are clamped to 0 before the modulo, so the index is always in range.
     * Example: attempt 4 gives 4 % 3 = 1, the second agent; attempt -2 gives the first.
     */
    fun userAgentForAttempt(attempt: Int): String =
        userAgents[attempt.coerceAtLeast(0) % userAgents.size]

    /**
     * Returns a new map on each call with a fixed accept-all type and English language preference;
     * no user agent is included, so it is set separately.
     */
    fun hlsRequestHeaders(): Map<String, String> = mapOf(
        "Accept" to "*/*",
        "Accept-Language" to "en-US,en;q=0.9"
    )

    /**
     * HTML5 video element that plays HLS natively when supported, with an hls.js fallback.
     */
    fun buildHlsWebPlayerHtml(streamUrl: String): String {
        // The URL lands inside a JS string literal in a <script> block, so escape for JS.
        val escaped = streamUrl
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
        // The third branch sets src directly even when neither native HLS nor hls.js is available,
        // so the browser reports its own load error; every play() rejection, such as blocked
        // autoplay, is caught and ignored, leaving the user to press play on the controls.
        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no"/>
              <style>
                html, body {
                  margin:0; padding:0; width:100%; height:100%; background:#000; overflow:hidden;
                  display:flex; align-items:center; justify-content:center;
                  user-select:none; -webkit-user-select:none; -webkit-touch-callout:none;
                }
                video { width:100%; height:100%; background:#000; object-fit:contain; }
              </style>
              <script src="https://cdn.jsdelivr.net/npm/hls.js@1/dist/hls.min.js"></script>
            </head>
            <body oncontextmenu="return false;">
              <video id="tv" controls autoplay playsinline></video>
              <script>
                (function() {
                  var video = document.getElementById('tv');
                  var src = "$escaped";
                  if (video.canPlayType('application/vnd.apple.mpegurl')) {
                    video.src = src;
                    video.addEventListener('loadedmetadata', function() {
                      video.play().catch(function(){});
                    });
                  } else if (window.Hls && Hls.isSupported()) {
                    var hls = new Hls({ enableWorker: true, lowLatencyMode: true });
                    hls.loadSource(src);
                    hls.attachMedia(video);
                    hls.on(Hls.Events.MANIFEST_PARSED, function() {
                      video.play().catch(function(){});
                    });
                  } else {
                    video.src = src;
                    video.addEventListener('loadedmetadata', function() {
                      video.play().catch(function(){});
                    });
                  }
                })();
              </script>
            </body>
            </html>
        """.trimIndent()
    }
}
