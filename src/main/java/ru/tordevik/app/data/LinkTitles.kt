/*
 * Gets a readable title for a link without blocking the caller. fetch answers from the in-memory
 * cache or the failed set, or runs load on the IO dispatcher and records the result in one of
 * them. load makes an HTTP request and keeps only 2xx HTML responses. It reads at most the first
 * 128 KB, decodes it with the header charset or UTF-8, and prefers og:title over the title tag.
 */
package ru.tordevik.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Заголовки страниц по ссылкам. На устройстве, без серверной стороны.
 *  Результат кешируется в памяти, неудачи не повторяются. */
object LinkTitles {
    /** Адрес → заголовок. */
    private val cache = ConcurrentHashMap<String, String>()
    /** Адреса, для которых заголовок не получен — повторно не запрашиваются. */
    private val failed = ConcurrentHashMap.newKeySet<String>()

    fun cached(url: String): String? = cache[url]

    /** Загружает заголовок в фоне. null — взять не вышло; пустых не бывает.
     *  Ошибки загрузки не выбрасывает. */
    suspend fun fetch(url: String): String? {
        cache[url]?.let { return it }
        if (url in failed) return null
        val title = withContext(Dispatchers.IO) {
            // runCatching turns any exception from load into null, so the URL is recorded as
            // failed.
            runCatching { load(url) }.getOrNull()
        }
        // A page with no usable title also counts as failed and is not retried while the process
        // lives.
        if (title != null) cache[url] = title else failed += url
        return title
    }

    private fun load(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) notekeep")
            conn.setRequestProperty("Accept-Language", "ru,en;q=0.8")
            // Redirects are followed, so this is the final page's status.
            if (conn.responseCode !in 200..299) return null
            val ctype = conn.contentType
            // A missing content type is let through.
            if (ctype != null && !ctype.contains("html", ignoreCase = true)) return null
            // Читается не больше 128 КБ начала страницы.
            val body = conn.inputStream.use { input ->
                val buf = ByteArray(131072)
                var n = 0
                // A single read may return fewer bytes than asked for, so the loop runs until end
                // of stream or a full buffer.
                while (n < buf.size) {
                    val read = input.read(buf, n, buf.size - n)
                    if (read < 0) break
                    n += read
                }
                buf.copyOf(n)
            }
            // For "text/html; charset=windows-1251" this yields "windows-1251"; an unknown name
            // falls back to UTF-8.
            val cs = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
                .find(conn.contentType ?: "")?.groupValues?.get(1)
            val charset = runCatching {
                Charset.forName(cs ?: "UTF-8")
            }.getOrDefault(Charsets.UTF_8)
            val html = String(body, charset)
            val raw = OG.find(html)?.groupValues?.get(1)
                ?: OG_REV.find(html)?.groupValues?.get(1)
                ?: TITLE.find(html)?.groupValues?.get(1)
                ?: return null
            val clean = unescape(raw).replace(Regex("\\s+"), " ").trim()
            // A title that is only whitespace trims to empty and becomes null, so the cache never
            // holds an empty title.
            clean.take(120).ifEmpty { null }
        } finally {
            conn.disconnect()
        }
    }

    private val OG = Regex(
        """<meta[^>]+property=["']og:title["'][^>]*content=["']([^"']*)["']""",
        RegexOption.IGNORE_CASE)
    /**
     * Matches og:title when content comes before property.
     */
    private val OG_REV = Regex(
        """<meta[^>]+content=["']([^"']*)["'][^>]*property=["']og:title["']""",
        RegexOption.IGNORE_CASE)
    private val TITLE = Regex(
        """<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)

    /** Раскодирует основные HTML-сущности. */
    private fun unescape(s: String) = s
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&#x27;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
        .replace("&mdash;", "—")
        .replace("&ndash;", "–")
        // Last, so the text an escaped ampersand yields is not decoded a second time.
        .replace("&amp;", "&")
}
