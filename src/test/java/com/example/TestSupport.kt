/*
 * Shared helpers for Robolectric tests. A local HTTP server serves fixed bodies by path and
 * records each request's path and Range header. A main-looper wait fails the test after a timeout.
 * A reflective call empties FileProvider's static cache.
 */
package com.example

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A server on this machine's loopback for tests: serves fixed bodies by path, honours "Range: bytes=N-". */
class TestHttpServer(private val routes: Map<String, ByteArray>, private val chunkDelayMs: Long = 0) : AutoCloseable {
    /**
     * Copy-on-write lists, because the handler adds to them on executor threads while the test
     * thread reads them.
     */
    val rangeHeaders = CopyOnWriteArrayList<String>()
    val requestedPaths = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; url reads back the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requestedPaths.add(ex.requestURI.path)
            val body = routes[ex.requestURI.path]
            val range = ex.requestHeaders.getFirst("Range")
            if (range != null) rangeHeaders.add(range)
            // An unknown path gets a 404, and the length -1 sends no body.
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            // "bytes=1000-" gives from = 1000, and no header gives 0. For a 5000-byte body this
            // sends 206 with a length of 4000.
            val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // runCatching swallows write failures, such as a client closing the connection
            // mid-transfer.
            runCatching {
                ex.responseBody.use { out ->
                    body.copyOfRange(from, body.size).asList().chunked(16 * 1024).forEach {
                        out.write(it.toByteArray()); out.flush(); Thread.sleep(chunkDelayMs)
                    }
                }
            }
        }
        // A cached pool lets the server handle several requests at once while a slow transfer is
        // still running.
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Runs the main looper until the condition holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Each pass idles the main looper before checking the condition, so work posted there is run
    // before every check.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}

/** FileProvider keeps each authority's roots in a static cache, which would point at an earlier test's data folder. */
fun clearFileProviderCache() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
