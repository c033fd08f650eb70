/*
 * Sends note media (voice audio and images) and voice-fragment recordings to the server, and
 * applies the server's recognition results back to local notes. upload takes pending items from
 * NotesStore and runs the same protocol for each one. It reserves a client-generated media id,
 * posts metadata to /v1/media, PUTs the bytes to the returned URL with the returned headers, then
 * posts the complete call and records the outcome. Errors are sorted by kind: 5xx, 429 and
 * IOException mark the pass as waiting, 401 propagates, note_not_found leaves the item queued, and
 * any other rejection marks it failed. apply is the inbound side; it routes one server media
 * object's done or failed result to VoiceFragments or NotesStore.
 */
package ru.tordevik.app.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.ApiException
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.SyncStatus
import ru.tordevik.app.data.TranscriptionStatus
import ru.tordevik.app.data.VoiceFragment
import ru.tordevik.app.data.VoiceFragments

/**
 * Медиа-исходники заметок (голос, картинки, записи голосовых фрагментов):
 * отправка на сервер через выданный им URL загрузки и приём распознанного
 * сервером текста.
 */
object MediaSync {
    private const val TAG = "MediaSync"

    /** Поход в сеть: файлы отправлены + случился ли transient-отказ. */
    data class Upload(val sent: Int, val waiting: Boolean)

    /**
     * Отправить всё, что устройство ещё не отдало: файлы заметок и записи
     * голосовых фрагментов.
     *
     * Заметка без файла или с файлом, отвергнутым сервером, сразу получает FAILED.
     */
    fun upload(context: Context): Upload {
        var sent = 0
        /**
         * Becomes true only for transient failures (5xx, 429, IOException), which tells the caller
         * a later pass may succeed; sent counts only items whose complete call succeeded.
         */
        var waiting = false

        for (note in NotesStore.pendingMedia()) {
            // VOICE notes send audioPath and every other kind sends imagePath; a null path gives a
            // null file and falls into the missing-file branch.
            val path = if (note.kind == NoteKind.VOICE) note.audioPath else note.imagePath
            val file = path?.let(::File)
            if (file == null || !file.exists()) {
                Log.w(TAG, "у заметки ${note.uuid} нет файла — не отправляем")
                // The remoteId is kept but transcription is reset to NONE, so the note stops
                // waiting for server text.
                NotesStore.setMediaState(note.uuid, SyncStatus.FAILED, note.remoteId, TranscriptionStatus.NONE)
                continue
            }
            try {
                uploadOne(context, note, file)
                sent++
            } catch (e: ApiException) {
                when {
                    // The note's state is left untouched, so it stays pending and is retried on
                    // the next pass.
                    e.status >= 500 || e.status == 429 -> {
                        Log.w(TAG, "сервер временно не принял файл заметки ${note.uuid}: ${e.code}")
                        waiting = true
                    }
                    // A 401 aborts the whole pass, including fragments not yet tried.
                    e.status == 401 -> throw e
                    e.code == "note_not_found" -> {
                        // Заметка ещё не на сервере — файл остаётся в очереди.
                        Log.w(TAG, "заметки ${note.uuid} ещё нет на сервере")
                    }
                    else -> {
                        Log.w(TAG, "сервер отверг файл заметки ${note.uuid}: ${e.code}")
                        NotesStore.setMediaState(note.uuid, SyncStatus.FAILED, note.remoteId, TranscriptionStatus.NONE)
                    }
                }
            } catch (e: IOException) {
                // This also catches id_unavailable, which uploadOne rethrows as IOException, so a
                // busy id counts as transient.
                Log.i(TAG, "файл заметки ${note.uuid} не отправлен: $e")
                waiting = true
            }
        }

        // Записи голосовых фрагментов — тем же протоколом, но без смены
        // статуса самой заметки.
        for ((note, fragment) in NotesStore.pendingFragments()) {
            // The !! relies on pendingFragments yielding only fragments with an audioPath; a
            // missing file is skipped without being marked rejected, so the fragment stays
            // pending.
            val file = File(fragment.audioPath!!)
            if (!file.exists()) continue
            try {
                uploadFragment(context, note, fragment, file)
                sent++
            } catch (e: ApiException) {
                when {
                    // Unlike the note branch, transient fragment failures are not logged.
                    e.status >= 500 || e.status == 429 -> waiting = true
                    e.status == 401 -> throw e
                    e.code == "note_not_found" ->
                        Log.w(TAG, "заметки ${note.uuid} ещё нет на сервере")
                    else -> {
                        Log.w(TAG, "сервер отверг запись фрагмента в заметке ${note.uuid}: ${e.code}")
                        // Rejection is recorded on the fragment through VoiceFragments; the note's
                        // own sync status is not changed.
                        VoiceFragments.uploadRejected(note.uuid, fragment.id)
                    }
                }
            } catch (e: IOException) {
                Log.i(TAG, "запись фрагмента в заметке ${note.uuid} не отправлена: $e")
                waiting = true
            }
        }

        if (sent > 0) {
            Log.i(TAG, "отправлено файлов: $sent")
            // Written only when at least one item went through, so a pass with nothing sent keeps
            // the previous timestamp.
            SyncStore.setMediaSentAt(context, System.currentTimeMillis())
        }
        return Upload(sent, waiting)
    }

    /**
     * The steps run in a fixed order: register, then an optional PUT, then complete, then mark
     * SENT. A failure before the last write leaves the note PENDING with its remoteId stored, so
     * the next pass retries under the same id.
     */
    private fun uploadOne(context: Context, note: Note, original: File) {
        // id файла выдаём сами и сразу запоминаем у заметки.
        val remoteId = note.remoteId ?: run {
            val fresh = UUID.randomUUID().toString()
            // The id is stored before any request, so a retry after a crash or network error
            // registers the same id, and an already_uploaded answer is handled below.
            NotesStore.setMediaState(note.uuid, SyncStatus.PENDING, fresh)
            fresh
        }
        val isVoice = note.kind == NoteKind.VOICE
        // Voice files go unchanged as audio/mp4, while images may be replaced by a re-encoded copy
        // in the cache dir; that is why finally compares upload with original.
        val (upload, mime) = if (isVoice) original to "audio/mp4" else imageForUpload(context, original)

        try {
            val complete: JSONObject? = try {
                ApiClient.post(context, "/v1/media", JSONObject().apply {
                    put("id", remoteId)
                    put("note_id", note.uuid)
                    put("kind", if (isVoice) "audio" else "image")
                    put("role", if (isVoice) "note" else "capture")
                    put("mime", mime)
                    // This is the length of the file actually sent, which after re-encoding
                    // differs from the original's length.
                    put("size_bytes", upload.length())
                    // A duration of zero or less is omitted from the request.
                    if (isVoice && note.durationMs > 0) put("duration_ms", note.durationMs)
                })
            } catch (e: ApiException) {
                // already_uploaded makes complete null, which skips the PUT but still posts
                // complete. id_unavailable clears remoteId so the next pass generates a fresh
                // UUID, and is rethrown as IOException.
                when (e.code) {
                    // Уже принято и загружено — просто добиваем complete.
                    "already_uploaded" -> null
                    // ID занят: сбрасываем remoteId, следующий прогон выдаст новый.
                    "id_unavailable" -> {
                        NotesStore.setMediaState(note.uuid, SyncStatus.PENDING, null)
                        throw IOException("ID медиа занят", e)
                    }
                    else -> throw e
                }
            }

            complete?.let { resp ->
                val headers = resp.getJSONObject("upload_headers")
                val url = resp.getString("upload_url")
                // Each key of upload_headers becomes one PUT request header, for example
                // {"Content-Type":"image/jpeg"} sets just that header.
                val putHeaders = headers.keys().asSequence().associateWith(headers::getString)
                put(url, upload, putHeaders)
            }

            // Posted even when the PUT was skipped; an ApiException here reaches upload's
            // classification and the note stays PENDING.
            ApiClient.post(context, "/v1/media/$remoteId/complete", JSONObject())

            // SENT is written only after complete succeeds; takeIf passes null instead of
            // IN_PROGRESS when needsText is false.
            NotesStore.setMediaState(
                note.uuid, SyncStatus.SENT, remoteId,
                // Ждать текст сервера — только если заметке он нужен.
                TranscriptionStatus.IN_PROGRESS.takeIf { needsText(note) },
            )
        } finally {
            // Перекодированный — наш мусор; исходник пользователя удалять нельзя.
            if (upload != original) upload.delete()
        }
    }

    /**
     * Отправка записи голосового фрагмента: итог отправки пишется в сам
     * фрагмент, статус заметки не трогается.
     */
    private fun uploadFragment(context: Context, note: Note, fragment: VoiceFragment, file: File) {
        // Same id reservation as uploadOne, but the id is stored on the fragment with
        // uploaded=false, leaving the note's media state alone.
        val remoteId = fragment.remoteId ?: run {
            val fresh = UUID.randomUUID().toString()
            NotesStore.setFragmentMedia(note.uuid, fragment.id, fresh, uploaded = false)
            fresh
        }
        val complete: JSONObject? = try {
            ApiClient.post(context, "/v1/media", JSONObject().apply {
                put("id", remoteId)
                put("note_id", note.uuid)
                put("kind", "audio")
                put("role", "fragment")
                put("mime", "audio/mp4")
                put("size_bytes", file.length())
                if (fragment.durationMs > 0) put("duration_ms", fragment.durationMs)
            })
        } catch (e: ApiException) {
            when (e.code) {
                "already_uploaded" -> null
                "id_unavailable" -> {
                    // ID занят: сбрасываем remoteId фрагмента, следующий прогон выдаст новый.
                    NotesStore.setFragmentMedia(note.uuid, fragment.id, null, uploaded = false)
                    // Rethrown as IOException so upload treats the busy id as transient and sets
                    // waiting.
                    throw IOException("ID медиа занят", e)
                }
                else -> throw e
            }
        }
        complete?.let { resp ->
            val headers = resp.getJSONObject("upload_headers")
            put(
                resp.getString("upload_url"),
                file,
                headers.keys().asSequence().associateWith(headers::getString),
            )
        }
        ApiClient.post(context, "/v1/media/$remoteId/complete", JSONObject())
        // uploaded=true is written only after complete succeeds; the fragment file is never
        // re-encoded, so nothing is deleted here.
        NotesStore.setFragmentMedia(note.uuid, fragment.id, remoteId, uploaded = true)
    }

    /** Ждёт ли заметка текст сервера вообще. */
    private fun needsText(note: Note): Boolean =
        note.transcriptionStatus == TranscriptionStatus.IN_PROGRESS ||
            (note.kind == NoteKind.VOICE && note.body.isBlank())

    /** Сырой PUT файла по выданному сервером URL с его заголовками. */
    private fun put(url: String, file: File, headers: Map<String, String>) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            // The request declares Content-Length equal to the file size and streams without
            // buffering the whole body, so the file must not change size while it is being copied.
            connection.setFixedLengthStreamingMode(file.length())
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Reading responseCode finishes the request; any non-2xx status becomes an
            // IOException, which upload treats as transient.
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("S3 PUT: HTTP $code")
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect()
        }
    }

    // --- картинки -------------------------------------------------------------

    /** Потолок размера снимка, отправляемого как есть. */
    private const val MAX_IMAGE_BYTES = 20L * 1024 * 1024

    /** Сторона снимка, до которой он прореживается при перекодировании. */
    private const val MAX_IMAGE_SIDE = 2560

    /**
     * Only these decoded types can be sent unchanged; any other type, or null when the decoder
     * cannot read the file, leads to re-encoding.
     */
    private val IMAGE_MIME = setOf("image/jpeg", "image/png", "image/webp")

    /**
     * Картинка уходит как есть, если у неё поддержанный MIME и она не больше
     * [MAX_IMAGE_BYTES]. Иначе — прореживаем до [MAX_IMAGE_SIDE] и перекодируем
     * в JPEG. Возвращает (файл для отправки, его MIME).
     */
    private fun imageForUpload(context: Context, original: File): Pair<File, String> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only size and MIME are filled into bounds and no pixels are
        // allocated.
        BitmapFactory.decodeFile(original.absolutePath, bounds)
        val mime = bounds.outMimeType
        // If the bounds cannot be read, width and height are -1, so side is -1 and sample stays 1.
        val side = maxOf(bounds.outWidth, bounds.outHeight)

        // Отдаём оригинал: поддержанный формат, в пределах размера.
        if (mime in IMAGE_MIME && original.length() <= MAX_IMAGE_BYTES) {
            // mime cannot be null here, because null is not in IMAGE_MIME.
            return original to mime!!
        }

        // Шаг прореживания — степень двойки, пока сторона больше MAX_IMAGE_SIDE.
        var sample = 1
        // Example: side 6000 gives 6000/1 and then 6000/2, both above 2560, and stops at
        // 6000/4=1500, so sample is 4. An oversized file whose side is already at most 2560 is
        // re-encoded at full resolution.
        while (side / sample > MAX_IMAGE_SIDE) sample *= 2
        val sampled = BitmapFactory.Options().apply { inSampleSize = sample }
        // A decode failure throws ApiException 422 media_not_allowed, which upload's else branch
        // turns into FAILED for the note.
        val source = BitmapFactory.decodeFile(original.absolutePath, sampled)
            ?: throw ApiException(422, "media_not_allowed", "картинку не прочитать")

        // The name is derived from the original, so re-encoding the same source overwrites one
        // cache file; uploadOne's finally deletes it.
        val out = File(context.cacheDir, "upload-${original.name}.jpg")
        out.outputStream().use { source.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Frees the bitmap's pixel memory as soon as the JPEG is written.
        source.recycle()
        return out to "image/jpeg"
    }

    // --- приём -----------------------------------------------------------------

    /**
     * Сервер сообщил итог распознавания медиа: либо голосового фрагмента
     * (role=fragment), либо файла заметки — готовый текст или отказ.
     */
    fun apply(o: JSONObject) {
        // A missing or empty note_id returns from apply itself through the inline ifEmpty lambda.
        val noteUuid = o.optString("note_id").ifEmpty { return }
        // Media objects that carry a deletion time are ignored entirely.
        if (!o.isNull("deleted_at")) return
        // Fragment results are matched first by role; any other role falls through to the note
        // branches, and statuses other than done or failed do nothing.
        when {
            o.optString("role") == "fragment" && o.optString("status") == "done" ->
                VoiceFragments.transcribed(
                    noteUuid, o.getString("id"),
                    if (o.isNull("text")) null else o.optString("text"),
                    if (o.isNull("digest")) null else o.optString("digest"),
                )
            // A failed fragment is reported through the same call, with null text.
            o.optString("role") == "fragment" && o.optString("status") == "failed" ->
                VoiceFragments.transcribed(noteUuid, o.getString("id"), text = null)
            o.optString("status") == "done" -> {
                // The isNull check keeps a JSON null as Kotlin null rather than the string "null"
                // that optString returns for it.
                val text = if (o.isNull("text")) null else o.optString("text")
                NotesStore.applyMediaText(noteUuid, o.getString("id"), text, SyncEngine::isPlaceholderTitle)
                if (o.optString("kind") == "audio") {
                    // For audio, transcript_raw is preferred; when it is null, the recognized text
                    // is reused as the raw transcript.
                    val raw = if (o.isNull("transcript_raw")) text else o.optString("transcript_raw")
                    NotesStore.applyVoice(
                        noteUuid, raw,
                        if (o.isNull("digest")) null else o.optString("digest"),
                    )
                }
            }
            o.optString("status") == "failed" -> {
                // A result whose id differs from the note's current remoteId is dropped, for
                // example one that arrives after the id was reset by id_unavailable.
                val note = NotesStore.byUuid(noteUuid)?.takeIf { it.remoteId == o.getString("id") } ?: return
                Log.w(TAG, "сервер не смог распознать файл заметки $noteUuid")
                // Статус отправки не меняем, гасим только ожидание текста.
                NotesStore.setMediaState(noteUuid, note.sync, note.remoteId, TranscriptionStatus.NONE)
            }
        }
    }
}
