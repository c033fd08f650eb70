/*
 * Serves one HTML page on a loopback port and checks that LinkTitles.fetch decodes the entities in
 * its title exactly once.
 */
package ru.tordevik.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkTitlesTest {
    @Test fun aPageTitleIsDecodedOnce() {
        // Port 0 takes any free port, and the URL below reads the real port back from the server.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") { ex ->
            val html = "<html><head><title>Теги &amp;lt;b&amp;gt; и &quot;цитаты&quot;</title></head></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, html.size.toLong())
            ex.responseBody.use { it.write(html) }
        }
        page.start()
        try {
            assertEquals("Теги &lt;b&gt; и \"цитаты\"", runBlocking { LinkTitles.fetch("http://127.0.0.1:${page.address.port}/") })
        } finally {
            page.stop(0)
        }
    }
}
