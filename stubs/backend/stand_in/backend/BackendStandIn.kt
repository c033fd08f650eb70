/*
 * Backend stand-in: a small working replacement of the app's server, for tests and local runs. It is
 * not part of the app (compiled with the tests only) and has no connection to any real service.
 *
 * It serves on 127.0.0.1 exactly the endpoints that api/ApiClient.kt and its callers use,
 * with the fields they send and read, and keeps everything in memory:
 * anonymous accounts, merged or upgraded on VK/Yandex sign-in (the sign-in stand-ins in stubs/signin
 * hand out provider tokens "vk:<account>" / "yandex:<account>"), access/refresh tokens that expire
 * and rotate, the error envelope {"error":{code,message,details}}, consents, sync with revisions,
 * a cursor, has_more, deletions and rejections, media upload through an upload URL it also serves,
 * MCP tokens and approvals by code, announcements it holds, events and crash reports it records, and
 * /v1/ask answered from the user's synced notes, citing them. It has no speech or image recognizer:
 * completed images come back done without text, recordings as failed. Account deletion is
 * DELETE /v1/account (api/Account.kt).
 *
 * Start by hand: see README.md; the app is pointed at it with -Dtordevik.api.url=<its url>.
 */
package stand_in.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Lifetime of an access token, s; a refresh token lives [REFRESH_DAYS]. */
    var accessTtl = 3600L
    /** Questions to /v1/ask per user and day. */
    var askLimit = 50
    /** Document versions every user must have accepted (those of data/LegalConsent.kt). */
    val required = linkedMapOf("terms" to "2026-10-04", "privacy" to "2026-10-09", "consent_service" to "2026-10-09")

    private class Fail(val status: Int, val code: String, message: String, val details: JSONObject? = null) : Exception(message)
    private class User(val id: String) {
        var anonymous = true
        var name: String? = null
        val providers = mutableListOf<String>()
        val consents = HashMap<String, String>()
        var askDay = ""
        var asked = 0
    }
    private class Session(val user: User, val access: String, val refresh: String, val expiresAt: Long)
    /** A synced entity (note, folder, reminder, media) or an MCP token, owned by one user. */
    private class Rec(val type: String, val id: String, var owner: User, val data: JSONObject = JSONObject()) {
        var revision = 0L
        var deletedAt: Long? = null
    }
    private class Pending(val id: String, val clientName: String, val clientHost: String, val local: Boolean)

    private val random = SecureRandom()
    private var shift = 0L
    private var seq = 0L
    private val users = HashMap<String, User>()
    private val byProvider = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val refreshes = HashMap<String, Session>()
    private val records = LinkedHashMap<String, Rec>()
    private val sigs = HashMap<String, String>()
    private val uploads = HashMap<String, ByteArray>()
    private val pending = HashMap<String, Pending>()
    private val announcements = mutableListOf<JSONObject>()
    private val images = HashMap<String, ByteArray>()
    private val events = mutableListOf<JSONObject>()
    private val crashes = mutableListOf<JSONObject>()
    private var setsProperty = false

    init {
        server.createContext("/") { serve(it) }
        server.executor = pool
    }

    fun start(): BackendStandIn = apply { server.start() }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
        if (setsProperty) System.clearProperty(PROPERTY)
    }

    // --- what the stand-in holds and records -------------------------------------------------

    /** Moves the server's clock on, so that tokens issued earlier expire. */
    @Synchronized fun advance(ms: Long) { shift += ms }

    /** Holds an announcement for GET /v1/announcements; with [image], serves it at its image_url. */
    @Synchronized fun announce(item: JSONObject, image: ByteArray? = null) {
        if (image != null) {
            images[item.getString("id")] = image
            item.put("image_url", "/v1/announcements/${item.getString("id")}/image")
        }
        announcements += item
    }

    /** Claude's side of a link: a connector asks for access and shows the user this code. */
    @Synchronized fun approvalCode(clientName: String, clientHost: String, local: Boolean = false): String {
        val code = (100_000 + random.nextInt(900_000)).toString()
        pending[code] = Pending(UUID.randomUUID().toString(), clientName, clientHost, local)
        return code
    }

    /** Forgets every user's accepted documents, as after a change on the server's side. */
    @Synchronized fun dropConsents() = users.values.forEach { it.consents.clear() }

    @Synchronized fun user(id: String): JSONObject? = users[id]?.let(::userJson)
    @Synchronized fun notes(userId: String): List<JSONObject> =
        records.values.filter { it.type == "note" && it.owner.id == userId && it.deletedAt == null }.map(::wire)
    /** A note, folder, reminder, media or token as the server holds it. */
    @Synchronized fun record(type: String, id: String): JSONObject? = records["$type/$id"]?.let(::wire)
    @Synchronized fun uploaded(mediaId: String): ByteArray? = uploads[mediaId]
    @Synchronized fun events(): List<JSONObject> = events.toList()
    @Synchronized fun crashes(): List<JSONObject> = crashes.toList()

    /** A plain request to the stand-in, as another device would make it; errors throw. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject? {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code >= 400) throw IOException("$code $text")
        return if (text.isBlank()) null else JSONObject(text)
    }

    /** Another phone: an anonymous session with the documents accepted, signed in with [providerToken]; its access token. */
    fun device(providerToken: String? = null): String {
        val consents = JSONArray(required.map { (doc, ver) ->
            JSONObject().put("document", doc).put("version", ver).put("accepted_at", iso(now()))
        })
        val anon = call("POST", "/v1/auth/anonymous",
            JSONObject().put("installation_id", UUID.randomUUID().toString()).put("platform", "android").put("consents", consents))!!
        val token = anon.getString("access_token")
        if (providerToken == null) return token
        return call("POST", "/v1/auth/oauth/${providerToken.substringBefore(':')}",
            JSONObject().put("access_token", providerToken), token)!!.getString("access_token")
    }

    // --- HTTP ----------------------------------------------------------------------------------

    private fun serve(ex: HttpExchange) {
        val (status, out) = try {
            val raw = ex.requestBody.readBytes()
            synchronized(this) { route(ex, raw) }
        } catch (f: Fail) {
            f.status to envelope(f)
        } catch (e: Exception) {
            500 to envelope(Fail(500, "internal", e.toString()))
        }
        try {
            val bytes = if (out is JSONObject) out.toString().toByteArray() else out as ByteArray?
            if (out is JSONObject) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            if (bytes == null) ex.sendResponseHeaders(if (status == 200) 204 else status, -1)
            else {
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun envelope(f: Fail) = JSONObject().put(
        "error", JSONObject().put("code", f.code).put("message", f.message).put("details", f.details ?: JSONObject.NULL),
    )

    private fun route(ex: HttpExchange, raw: ByteArray): Pair<Int, Any?> {
        val m = ex.requestMethod
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val body by lazy {
            runCatching { JSONObject(String(raw).ifBlank { "{}" }) }.getOrElse { throw Fail(400, "bad_request", "not JSON") }
        }
        val seg = path.split('/')
        when {
            m == "POST" && path == "/v1/auth/anonymous" -> return 200 to anonymous(body)
            m == "POST" && path == "/v1/auth/refresh" -> return 200 to refresh(body)
            m == "PUT" && seg.size == 3 && seg[1] == "upload" ->
                return upload(seg[2], query["sig"], ex.requestHeaders.getFirst("Content-Type"), raw)
            m == "GET" && path.matches(Regex("/v1/announcements/[^/]+/image")) ->
                return 200 to (images[seg[3]] ?: throw Fail(404, "not_found", "no image"))
        }
        val s = session(ex.requestHeaders.getFirst("Authorization"))
        val u = s.user
        when {
            m == "POST" && path.startsWith("/v1/auth/oauth/") -> return 200 to oauth(s, seg.last(), body)
            m == "POST" && path == "/v1/auth/logout" -> return 200 to end(s)
            m == "POST" && path == "/v1/consents" -> {
                u.consents[body.getString("document")] = body.getString("version")
                return 200 to null
            }
        }
        if (required.any { (doc, ver) -> u.consents[doc] != ver }) {
            throw Fail(403, "legal_consent_required", "documents not accepted",
                JSONObject().put("required", JSONObject(required)))
        }
        return 200 to when {
            m == "DELETE" && path == "/v1/account" -> deleteUser(u)
            m == "GET" && path == "/v1/announcements" -> JSONObject().put("announcements", JSONArray(announcements))
            m == "POST" && path == "/v1/sync" -> push(u, body)
            m == "GET" && path == "/v1/sync" -> pull(u, query)
            m == "POST" && path == "/v1/media" -> media(u, body)
            m == "POST" && path.matches(Regex("/v1/media/[^/]+/complete")) -> complete(u, seg[3])
            m == "GET" && path == "/v1/mcp/tokens" -> JSONObject().put("tokens", JSONArray(
                records.values.filter { it.type == "token" && it.owner === u }.map { it.data }))
            m == "POST" && path == "/v1/mcp/tokens" -> createToken(u, body)
            m == "POST" && path.matches(Regex("/v1/mcp/tokens/[^/]+/write")) -> setWrite(token(u, seg[4]), body)
            m == "DELETE" && path.matches(Regex("/v1/mcp/tokens/[^/]+")) -> records.remove("token/${token(u, seg[4]).id}").let { null }
            m == "POST" && path == "/v1/mcp/approvals/lookup" -> lookup(body)
            m == "POST" && path.startsWith("/v1/mcp/approvals/") -> decide(u, seg[4], body)
            m == "POST" && path == "/v1/ask" -> ask(u, body)
            m == "POST" && path == "/v1/events" -> record(events, body.optJSONArray("events"), 100, u)
            m == "POST" && path == "/v1/crashes" -> record(crashes, body.optJSONArray("crashes"), 20, u)
            else -> throw Fail(404, "not_found", "$m $path")
        }
    }

    // --- accounts and tokens -------------------------------------------------------------------

    private fun now() = System.currentTimeMillis() + shift
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun secret() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("is_anonymous", u.anonymous)
        .put("display_name", u.name ?: JSONObject.NULL).put("email", JSONObject.NULL).put("providers", JSONArray(u.providers))

    private fun issue(u: User): JSONObject {
        val s = Session(u, "at_" + secret(), "rt_" + secret(), now() + accessTtl * 1000)
        sessions[s.access] = s
        refreshes[s.refresh] = s
        return JSONObject().put("user", userJson(u)).put("access_token", s.access)
            .put("refresh_token", s.refresh).put("expires_in", accessTtl)
    }

    private fun end(s: Session): JSONObject? {
        sessions.remove(s.access)
        refreshes.remove(s.refresh)
        return null
    }

    private fun session(header: String?): Session {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: throw Fail(401, "unauthorized", "no access token")
        val s = sessions[token] ?: throw Fail(401, "token_invalid", "unknown access token")
        if (now() >= s.expiresAt) throw Fail(401, "token_expired", "access token expired")
        return s
    }

    private fun anonymous(b: JSONObject): JSONObject {
        if (b.optString("installation_id").isBlank()) throw Fail(400, "bad_request", "installation_id missing")
        val u = User(UUID.randomUUID().toString()).also { users[it.id] = it }
        b.optJSONArray("consents").objects().forEach { u.consents[it.getString("document")] = it.getString("version") }
        return issue(u)
    }

    private fun refresh(b: JSONObject): JSONObject {
        val s = refreshes[b.optString("refresh_token")] ?: throw Fail(401, "token_invalid", "unknown refresh token")
        end(s)
        if (now() >= s.expiresAt + REFRESH_DAYS * 86_400_000L) throw Fail(401, "token_expired", "refresh token expired")
        return issue(s.user)
    }

    /**
     * Provider token "<provider>:<account>". A known account takes in the anonymous caller's data
     * (merged_from); an unknown one is linked to the caller, which stops being anonymous.
     */
    private fun oauth(s: Session, provider: String, b: JSONObject): JSONObject {
        if (provider != "vk" && provider != "yandex") throw Fail(404, "not_found", "no provider $provider")
        val token = b.optString("access_token")
        val account = token.removePrefix("$provider:")
        if (!token.startsWith("$provider:") || account.isBlank()) throw Fail(401, "provider_token_invalid", "provider refused the token")
        val caller = s.user
        val target = byProvider.getOrPut("$provider:$account") {
            caller.apply { if (anonymous) name = account; anonymous = false; providers += provider }
        }
        var merged: String? = null
        if (target !== caller && caller.anonymous) {
            records.values.filter { it.owner === caller }.forEach { it.owner = target; touch(it) }
            caller.consents.forEach { (doc, ver) -> target.consents.putIfAbsent(doc, ver) }
            sessions.values.filter { it.user === caller }.toList().forEach(::end)
            users.remove(caller.id)
            merged = caller.id
        }
        end(s)
        return issue(target).put("merged_from", merged ?: JSONObject.NULL)
    }

    private fun deleteUser(u: User): JSONObject? {
        records.values.filter { it.owner === u }.map { "${it.type}/${it.id}" }.forEach { key ->
            records.remove(key)?.let { if (it.type == "media") uploads.remove(it.id) }
        }
        sessions.values.filter { it.user === u }.toList().forEach(::end)
        byProvider.values.removeAll { it === u }
        users.remove(u.id)
        return null
    }

    // --- sync ------------------------------------------------------------------------------------

    private fun touch(r: Rec) { r.revision = ++seq }

    private fun wire(r: Rec): JSONObject = JSONObject(r.data.toString()).put("id", r.id).put("revision", r.revision)
        .put("deleted_at", r.deletedAt?.let(::iso) ?: JSONObject.NULL)

    private fun push(u: User, b: JSONObject): JSONObject {
        val rejected = JSONArray()
        val applied = JSONObject()
        for ((key, type) in listOf("folders" to "folder", "notes" to "note", "reminders" to "reminder")) {
            val out = JSONArray()
            for (c in b.optJSONArray(key).objects()) {
                val r = change(type, u, c, rejected) ?: continue
                out.put(JSONObject().put("id", r.id).put("revision", r.revision)
                    .put("note_id", r.data.opt("note_id") ?: JSONObject.NULL)
                    .put("deleted_at", r.deletedAt?.let(::iso) ?: JSONObject.NULL))
            }
            applied.put(key, out)
        }
        return JSONObject().put("applied", applied).put("rejected", rejected)
    }

    /** Applies one change; last write wins. Null when rejected. */
    private fun change(type: String, u: User, c: JSONObject, rejected: JSONArray): Rec? {
        val id = c.getString("id")
        fun reject(code: String, message: String): Rec? {
            rejected.put(JSONObject().put("type", type).put("id", id).put("code", code).put("message", message))
            return null
        }
        val old = records["$type/$id"]
        if (old != null && old.owner !== u) return reject("id_unavailable", "id is taken")
        val fields = c.optJSONObject("fields") ?: JSONObject()
        if (old?.deletedAt != null && !c.has("deleted") && fields.length() > 0) return reject("deleted", "deleted on the server")
        val r = old ?: Rec(type, id, u).also { records["$type/$id"] = it }
        if (c.has("editing")) r.data.put("editing", c.getBoolean("editing"))
        when {
            c.optBoolean("deleted") -> if (r.deletedAt == null) { r.deletedAt = now(); touch(r) }
            fields.length() == 0 && old != null && !c.has("deleted") -> Unit
            else -> {
                r.deletedAt = null
                if (!r.data.has("created_at")) r.data.put("created_at", iso(now()))
                if (type == "reminder") r.data.put("source", "user")
                for (k in fields.keys()) {
                    r.data.put(k, fields.get(k))
                    SOURCES[k]?.let { r.data.put(it, "user") }
                }
                touch(r)
            }
        }
        return r
    }

    private fun pull(u: User, q: Map<String, String>): JSONObject {
        val since = q["since"]?.toLongOrNull() ?: 0L
        val limit = (q["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        val newer = records.values.filter {
            it.owner === u && it.revision > since && it.type != "token" && (it.type != "media" || it.data.has("status"))
        }.sortedBy { it.revision }
        val page = newer.take(limit)
        val changes = JSONObject()
        for ((key, type) in listOf("folders" to "folder", "notes" to "note", "media" to "media", "reminders" to "reminder")) {
            changes.put(key, JSONArray(page.filter { it.type == type }.map(::wire)))
        }
        return JSONObject().put("cursor", page.lastOrNull()?.revision ?: since).put("has_more", newer.size > limit)
            .put("next_sync_in", JSONObject.NULL).put("changes", changes)
    }

    // --- media -----------------------------------------------------------------------------------

    private fun media(u: User, b: JSONObject): JSONObject {
        val id = b.getString("id")
        val noteId = b.getString("note_id")
        records["note/$noteId"]?.takeIf { it.owner === u && it.deletedAt == null }
            ?: throw Fail(404, "note_not_found", "no note $noteId")
        val kind = b.optString("kind")
        val mime = b.optString("mime")
        val size = b.optLong("size_bytes")
        if (kind !in setOf("audio", "image") || !mime.startsWith("$kind/") || size !in 1..MAX_MEDIA) {
            throw Fail(422, "media_not_allowed", "$kind $mime $size")
        }
        val old = records["media/$id"]
        if (old != null && (old.owner !== u || old.data.getString("note_id") != noteId)) throw Fail(409, "id_unavailable", "id is taken")
        if (old != null && uploads.containsKey(id)) throw Fail(409, "already_uploaded", "already uploaded")
        val r = old ?: Rec("media", id, u).also { records["media/$id"] = it }
        r.data.put("note_id", noteId).put("kind", kind).put("role", b.optString("role", "note")).put("mime", mime)
            .put("size_bytes", size).put("duration_ms", b.opt("duration_ms") ?: JSONObject.NULL)
        val sig = secret().also { sigs[id] = it }
        return JSONObject().put("upload_url", "$url/upload/$id?sig=$sig").put("upload_headers", JSONObject().put("Content-Type", mime))
    }

    private fun upload(id: String, sig: String?, type: String?, raw: ByteArray): Pair<Int, Any?> {
        val r = records["media/$id"] ?: throw Fail(404, "not_found", "no upload $id")
        if (sig == null || sigs[id] != sig) throw Fail(403, "signature_invalid", "bad upload signature")
        if (raw.size.toLong() != r.data.getLong("size_bytes") || type != r.data.getString("mime")) {
            throw Fail(400, "upload_mismatch", "size or type differs from the declared one")
        }
        uploads[id] = raw
        return 200 to null
    }

    private fun complete(u: User, id: String): JSONObject? {
        val r = records["media/$id"]?.takeIf { it.owner === u } ?: throw Fail(404, "not_found", "no media $id")
        if (!uploads.containsKey(id)) throw Fail(409, "upload_missing", "file not uploaded")
        // No recognizer here: an image has no text, a recording cannot be transcribed.
        r.data.put("status", if (r.data.getString("kind") == "image") "done" else "failed")
            .put("text", JSONObject.NULL).put("digest", JSONObject.NULL).put("transcript_raw", JSONObject.NULL)
        touch(r)
        return null
    }

    // --- MCP -------------------------------------------------------------------------------------

    private fun newToken(u: User, kind: String, name: String, prefix: String, host: String?, write: Boolean): Rec {
        val r = Rec("token", UUID.randomUUID().toString(), u)
        r.data.put("id", r.id).put("kind", kind).put("name", name).put("prefix", prefix)
            .put("client_host", host ?: JSONObject.NULL).put("created_at", iso(now()))
            .put("last_used_at", JSONObject.NULL).put("can_write", write)
        records["token/${r.id}"] = r
        return r
    }

    private fun consent(b: JSONObject, key: String, version: String) {
        if (b.optString(key) != version) throw Fail(400, "consent_required", "$key must be $version")
    }

    private fun createToken(u: User, b: JSONObject): JSONObject {
        val name = b.optString("name").trim().ifEmpty { throw Fail(400, "bad_request", "name missing") }
        consent(b, "consent_version", MCP_CONSENT)
        val secret = "tdk_" + secret()
        val r = newToken(u, "key", name, secret.take(8), null, false)
        return JSONObject(r.data.toString()).put("token", secret).put("url", "$url/mcp")
    }

    private fun token(u: User, id: String): Rec =
        records["token/$id"]?.takeIf { it.owner === u } ?: throw Fail(404, "not_found", "no token $id")

    private fun setWrite(r: Rec, b: JSONObject): JSONObject {
        val allow = b.getBoolean("allow")
        if (allow) consent(b, "consent_version", MCP_WRITE_CONSENT)
        return r.data.put("can_write", allow)
    }

    private fun lookup(b: JSONObject): JSONObject {
        val p = pending[b.optString("code").trim()] ?: throw Fail(404, "code_not_found", "unknown or used code")
        return JSONObject().put("request_id", p.id).put("client_name", p.clientName)
            .put("client_host", p.clientHost).put("local", p.local)
    }

    private fun decide(u: User, requestId: String, b: JSONObject): JSONObject? {
        val code = pending.entries.find { it.value.id == requestId }?.key ?: throw Fail(404, "not_found", "no request $requestId")
        val p = pending.getValue(code)
        if (b.getBoolean("approve")) {
            consent(b, "consent_version", MCP_CONSENT)
            val write = b.optBoolean("allow_write")
            if (write) consent(b, "write_consent_version", MCP_WRITE_CONSENT)
            newToken(u, "oauth", p.clientName, "", p.clientHost, write)
        }
        pending.remove(code)
        return null
    }

    // --- assistant, events, crashes --------------------------------------------------------------

    private fun words(text: String): Set<String> = Regex("[\\p{L}\\d]+").findAll(text.lowercase())
        .map { it.value }.filter { it.length >= 3 && it !in STOP }.map { it.take(5) }.toSet()

    private fun body(n: Rec) = (n.data.opt("body") as? String).orEmpty()
    private fun title(n: Rec) = (n.data.opt("title") as? String)?.takeIf { it.isNotBlank() }
        ?: body(n).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(80)
    private fun content(n: Rec): Set<String> {
        val items = n.data.optJSONArray("items").objects().joinToString("\n") { it.optString("text") }
        return words(title(n) + "\n" + body(n) + "\n" + items)
    }

    private fun snippet(n: Rec, asked: Set<String>): String {
        val parts = body(n).split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        return (parts.firstOrNull { p -> words(p).any { it in asked } } ?: parts.firstOrNull().orEmpty()).take(160)
    }

    /** Answers from the user's notes that share the most words with the question, citing them. */
    private fun ask(u: User, b: JSONObject): JSONObject {
        val question = b.optString("question").trim().ifEmpty { throw Fail(400, "bad_request", "question missing") }
        val day = iso(now()).take(10)
        if (u.askDay != day) { u.askDay = day; u.asked = 0 }
        if (++u.asked > askLimit) throw Fail(429, "ai_daily_limit", "daily limit reached")
        val live = records.values.filter { it.type == "note" && it.owner === u && it.deletedAt == null }
        val scope = if (b.isNull("note_id") || b.optString("note_id").isEmpty()) null else {
            val n = live.find { it.id == b.getString("note_id") } ?: throw Fail(404, "note_not_found", "note not synced")
            if (b.optBoolean("similar")) live.filter { it === n || (content(it) intersect content(n)).isNotEmpty() } else listOf(n)
        }
        val asked = words(question)
        val cited = (scope ?: live).map { it to (content(it) intersect asked).size }.filter { it.second > 0 }
            .sortedByDescending { it.second }.take(3).map { it.first }
            .ifEmpty { scope.orEmpty().take(1) }
        val answer = if (cited.isEmpty()) "В заметках об этом ничего нет."
            else cited.joinToString("\n", "Вот что есть в заметках:\n") { "• ${title(it)}: ${snippet(it, asked)}" }
        return JSONObject().put("answer", answer).put("sources", JSONArray(cited.map {
            JSONObject().put("note_id", it.id).put("title", title(it)).put("snippet", snippet(it, asked))
        }))
    }

    private fun record(into: MutableList<JSONObject>, items: JSONArray?, max: Int, u: User): JSONObject? {
        if (items == null) throw Fail(400, "bad_request", "list missing")
        if (items.length() > max) throw Fail(413, "too_many", "at most $max per request")
        items.objects().forEach { into += it.put("user_id", u.id) }
        return null
    }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    companion object {
        /** The JVM property that points api/ApiClient.kt at a server. */
        const val PROPERTY = "tordevik.api.url"
        const val REFRESH_DAYS = 30L
        const val MAX_MEDIA = 100L * 1024 * 1024
        const val MCP_CONSENT = "mcp-2026-10-08"
        const val MCP_WRITE_CONSENT = "mcp-write-2026-10-10"
        private val SOURCES = mapOf("title" to "title_source", "tags" to "tags_source",
            "folder_id" to "folder_source", "revisit" to "revisit_source")
        private val STOP = setOf("что", "как", "где", "когда", "какой", "какая", "какие", "мне", "мой", "моя",
            "мои", "для", "это", "есть", "про", "или", "был", "была", "были")

        /** Starts on a free loopback port and points the app's ApiClient at it until [close]. */
        fun startForApp(): BackendStandIn = BackendStandIn().start().apply {
            System.setProperty(PROPERTY, url)
            setsProperty = true
        }
    }
}

/** `main [port]`: serves until stopped; without a port, on a free one. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start()
    println("backend stand-in on ${standIn.url} — start the app with -D${BackendStandIn.PROPERTY}=${standIn.url}")
    Thread.currentThread().join()
}
