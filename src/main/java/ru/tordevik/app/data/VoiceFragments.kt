package ru.tordevik.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Voice notes: a voice note page is a tape of audio fragments.
 * Each fragment keeps its verbatim text; every other format is derived
 * from that text, never from a new listen.
 *
 * The audio file and the verbatim text are never removed; placing a
 * fragment only flips [VoiceFragment.placed].
 */
object VoiceFragments {

    /**
     * SupervisorJob keeps one failed run from cancelling the others. Launches run on the main
     * dispatcher, and the running set and attached map are plain collections.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Fragment ids whose processing is in progress
    private val running = mutableSetOf<Long>()

    // noteId → caret anchor of the recorder attached to that page
    private val attached = mutableMapOf<Long, () -> Int>()

    /** A recorder is attached to a page; [anchor] yields the caret line. */
    fun attach(noteId: Long, anchor: () -> Int) { attached[noteId] = anchor }

    fun detach(noteId: Long) {
        // The recorder is removed first, so runs that finish after this point place their
        // fragments themselves.
        attached.remove(noteId)
        // Place completed fragments
        val note = NotesStore.get(noteId) ?: return
        for (f in note.fragments.filter { !it.placed && it.state == FragmentState.DONE })
            placeClosed(noteId, f.id)
    }

    /** Memo flow — new page becomes a voice note.
     *  [folder] is assigned before the note is first saved. */
    fun newNote(audio: File, durationMs: Long, folder: String?): Note {
        val now = System.currentTimeMillis()
        val fragment = VoiceFragment(
            id = now,
            audioPath = audio.absolutePath,
            durationMs = durationMs,
            createdAt = now,
            anchorLine = 0,
        )
        val note = NotesStore.add(
            Note(
                id = NotesStore.newId(),
                title = "Голосовая заметка",
                body = "",
                createdAt = now,
                kind = NoteKind.VOICE,
                fragments = listOf(fragment),
                folder = folder,
            ),
        )
        run(note.id, fragment.id)
        return note
    }

    /** Add fragment to note (mic on page). Anchor = caret position, -1 without a recorder. */
    fun add(noteId: Long, audio: File, durationMs: Long): VoiceFragment? {
        val note = NotesStore.get(noteId) ?: return null
        val fragment = VoiceFragment(
            id = newId(note),
            audioPath = audio.absolutePath,
            durationMs = durationMs,
            createdAt = System.currentTimeMillis(),
            anchorLine = attached[noteId]?.invoke() ?: -1,
        )
        NotesStore.update(noteId) { n -> n.copy(fragments = n.fragments + fragment) }
        run(noteId, fragment.id)
        return fragment
    }

    /**
     * Ids are unique and increasing within a note even when two fragments arrive in the same
     * millisecond. For example, with now = 1000 and the highest id 1000, the new id is 1001.
     */
    private fun newId(note: Note): Long =
        maxOf(System.currentTimeMillis(), (note.fragments.maxOfOrNull { it.id } ?: 0L) + 1L)

    /** Text for [format], derived from the fragment's verbatim text.
     * Null when there is no verbatim yet. VERBATIM is only cleaned, never converted. */
    suspend fun textFor(f: VoiceFragment, format: FragmentFormat): String? {
        val source = f.verbatim ?: return null
        if (format == FragmentFormat.VERBATIM) return VoiceText.format(source, FragmentFormat.VERBATIM)
        // stored digest when present; otherwise computed on the spot
        return f.digest
            ?: VoiceAi.current.process(source, FragmentFormat.THESES)
    }

    fun transcribed(noteUuid: String, mediaId: String, text: String?, digest: String? = null) {
        val note = NotesStore.byUuid(noteUuid) ?: return
        val f = note.fragments.firstOrNull { it.remoteId == mediaId }
        // Unknown or already resolved fragment: left untouched
        if (f == null || f.verbatim != null || f.placed) return
        // A null text counts as empty.
        val clean = text?.trim().orEmpty()
        if (clean.isEmpty()) {
            // No usable speech: the fragment goes back to WAITING
            edit(note.id, f.id) { it.copy(state = FragmentState.WAITING) }
            return
        }
        // Store verbatim and the optional digest, then process
        edit(note.id, f.id) {
            it.copy(
                state = FragmentState.PROCESSING, verbatim = clean,
                digest = digest?.trim()?.takeIf { d -> d.isNotEmpty() },
            )
        }
        run(note.id, f.id)
    }

    /**
     * An upload the server refused: the media is marked for upload again
     * and the fragment goes back to WAITING.
     */
    fun uploadRejected(noteUuid: String, fragmentId: Long) {
        val note = NotesStore.byUuid(noteUuid) ?: return
        val f = note.fragments.firstOrNull { it.id == fragmentId }
        // The media id is null when the fragment is not found.
        NotesStore.setFragmentMedia(noteUuid, fragmentId, f?.remoteId, uploaded = false)
        edit(note.id, fragmentId) { it.copy(state = FragmentState.WAITING) }
    }

    fun resume() {
        // Iterates a copy, because run and placeClosed update the store during the loop.
        for (note in NotesStore.notes.toList()) {
            for (f in note.fragments.filter { !it.placed && it.state != FragmentState.DONE })
                run(note.id, f.id)
            // Completed fragments of pages without an attached recorder are placed now
            for (f in note.fragments.filter {
                // Fragments on pages with a recorder stay unplaced until detach.
                !it.placed && it.state == FragmentState.DONE && !attached.containsKey(note.id)
            })
                placeClosed(note.id, f.id)
        }
    }

    // Processes a fragment once: formats its verbatim text, asks the AI for an
    // insert directive, marks it DONE and places it when no recorder is attached.
    // A fragment without verbatim stays WAITING.
    private fun run(noteId: Long, id: Long) {
        // add() returns false for an id already in progress, so the same fragment never has two
        // runs at once. The finally block frees the id so a later call can run it again.
        if (!running.add(id)) return // already running
        scope.launch {
            try {
                // One provider for the whole run
                val ai = VoiceAi.current
                val f0 = fragment(noteId, id) ?: return@launch
                val verbatim = f0.verbatim ?: return@launch // still WAITING
                if (f0.state != FragmentState.PROCESSING) {
                    edit(noteId, id) { it.copy(state = FragmentState.PROCESSING) }
                }
                // Read again after the state edit, so the current format is used.
                val f = fragment(noteId, id) ?: return@launch
                // On failure the cleaned verbatim is used
                val text = runCatching { textFor(f, f.format) }.getOrNull()
                    ?: VoiceText.format(verbatim, FragmentFormat.VERBATIM)
                // Insert directive from the AI for the current page; null on failure
                val page = NotesStore.get(noteId)?.body.orEmpty()
                // The page body is read before this fragment is placed. The directive is cleared
                // once the fragment is placed.
                val smart = runCatching { ai.smartInsert(page, verbatim) }.getOrNull()
                edit(noteId, id) { it.copy(state = FragmentState.DONE, aiText = text, suggestion = smart) }
                // attached is read after processing finishes. With a recorder on the page,
                // placement waits for detach().
                if (!attached.containsKey(noteId)) placeClosed(noteId, id)
            } finally {
                running.remove(id)
            }
        }
    }

    /** Place a completed fragment's text into the body at its saved anchor.
     *  The [VoiceFragment.placed] flag makes this happen only once. */
    private fun placeClosed(noteId: Long, id: Long) = NotesStore.update(noteId) { n ->
        val f = n.fragments.firstOrNull {
            // Checking for DONE and not placed inside the update makes repeated calls from detach,
            // resume and run harmless.
            it.id == id && !it.placed && it.state == FragmentState.DONE
        } ?: return@update n // nothing to place
        val text = f.aiText
        val newBody = insertBlock(n.body, f.anchorLine, text)
        n.copy(
            body = newBody,
            // Keep the placed text in the fragment; the insert directive is spent
            fragments = n.fragments.map {
                if (it.id == id) it.copy(suggestion = null, placed = true, text = f.aiText) else it
            },
        )
    }

    private fun fragment(noteId: Long, id: Long) =
        NotesStore.get(noteId)?.fragments?.firstOrNull { it.id == id }

    /**
     * Placed fragments are frozen, because every edit skips them.
     */
    private fun edit(noteId: Long, id: Long, f: (VoiceFragment) -> VoiceFragment) =
        NotesStore.update(noteId) { n ->
            n.copy(fragments = n.fragments.map { if (it.id == id && !it.placed) f(it) else it })
        }
}
