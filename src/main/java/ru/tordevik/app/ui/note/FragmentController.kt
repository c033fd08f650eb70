/*
 * Keeps a note's voice fragments in step with the rich editor's line model. On load, attachLines
 * finds each placed fragment's text in the body and tags those lines with its id, while pending
 * fragments get a character offset in model.anchors. sync merges store updates, and a finished
 * fragment arrives either as suggested lines under a matching heading or as tagged lines at its
 * anchor, followed by a settle animation. Panel actions (as-said preview, format rebuild, label
 * removal, delete with undo) change both the model and the local map, and merge builds the list to
 * persist.
 */
package ru.tordevik.app.ui.note

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.tordevik.app.data.FragmentFormat
import ru.tordevik.app.data.FragmentState
import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.RichText
import ru.tordevik.app.data.VoiceFragment
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.data.VoiceText
import ru.tordevik.app.data.findBlock
import ru.tordevik.app.ui.design.Snacks

class FragmentController(
    private val editor: RichEditorState,
    initial: Note?,
    private val scope: CoroutineScope,
    private val snacks: Snacks,
) {

    private val model get() = editor.model

    /** Durable copies of this note's fragments, kept current between saves. */
    val local = mutableStateMapOf<Long, VoiceFragment>()
    /**
     * Ids deleted here. sync, merge and decor skip them so a store reload cannot bring a deleted
     * fragment back. Undo from the snackbar takes the id out again.
     */
    private val removed = mutableSetOf<Long>()

    var selected: Long? by mutableStateOf(null)
        private set
    var asSaid: Boolean by mutableStateOf(false)
        private set
    var formatMenu by mutableStateOf(false)
    var confirmFormat by mutableStateOf<FragmentFormat?>(null)
    /**
     * At most one fragment is shown as a suggestion at a time: arrive only suggests while this is
     * null.
     */
    var suggestionFor by mutableStateOf<Long?>(null)
        private set

    /** As-said body as a transient preview editor (never model edits). */
    var preview by mutableStateOf<RichEditorState?>(null)
        private set

    /** 0..1 arrival progress per freshly inserted fragment block. */
    val settle = mutableStateMapOf<Long, Float>()

    /**
     * Timer started by ignoredSuggestion. Accept and decline cancel it so a late timer cannot
     * decline again.
     */
    private var ignoreJob: Job? = null

    /** Bounds of the open fragment panel. */
    var panelBounds: Rect? = null

    init {
        initial?.let(::attachLines)
    }

    /**
     * Fragments are handled oldest first, so an earlier fragment claims a text block before a
     * later one with the same text. Unplaced ones get an anchor at the start of their stored line.
     * Detached ones are only kept.
     */
    private fun attachLines(note: Note) {
        val lines = note.body.split('\n')
        var changed = false
        note.fragments.sortedBy { it.createdAt }.forEach { fragment ->
            if (!fragment.placed) {
                local[fragment.id] = fragment
                model.anchors[fragment.id] = model.offsetOfLine(fragment.anchorLine)
            } else if (fragment.detached) {
                local[fragment.id] = fragment
            } else {
                var from = 0
                var span: IntRange? = null
                while (true) {
                    val candidate = findBlock(lines, fragment.text, from) ?: break
                    // A block ending past the model's last line means body and model disagree, so
                    // the search stops and the fragment is kept detached.
                    if (candidate.last >= model.lines.size) break
                    if (candidate.none { model.lines[it].fragment != null }) {
                        span = candidate
                        break
                    }
                    // A block that overlaps lines already tagged is skipped, and the search
                    // resumes one line after its start.
                    from = candidate.first + 1
                }
                if (span != null) {
                    model.retag(span) { it.copy(fragment = fragment.id, suggested = false) }
                    local[fragment.id] = fragment
                    changed = true
                } else {
                    // Block not found in the body: keep the fragment, detached.
                    local[fragment.id] = fragment.copy(detached = true)
                }
            }
        }
        // Refreshes only when lines were retagged.
        if (changed) editor.refresh()
    }

    /** Merge durable store changes into the local map; new resolutions drive arrival. */
    fun sync(note: Note?) {
        // Placed local entries are left alone so store copies cannot overwrite live edits. Pending
        // ones are replaced with the store version.
        note?.fragments?.forEach { fragment ->
            if (fragment.id in removed) return@forEach
            val resolved = local[fragment.id]
            if (resolved != null && resolved.placed) return@forEach
            local[fragment.id] = fragment
            if (!fragment.placed) {
                if (!model.anchors.containsKey(fragment.id)) {
                    // A new pending fragment takes over the recording anchor, where the user was
                    // recording, and consumes it. Without one it falls back to the offset of its
                    // stored line.
                    model.anchors[fragment.id] =
                        model.anchors.remove(RecordingId) ?: model.offsetOfLine(fragment.anchorLine)
                }
                // Skips the fragment currently shown as a suggestion. Once place marks a fragment
                // placed, the check above stops later syncs from placing it again.
                if (fragment.state == FragmentState.DONE && (suggestionFor == null || suggestionFor != fragment.id)) {
                    arrive(fragment)
                }
            }
        }
    }

    fun startRecording() {
        // Anchor at the end of the selection when the editor has focus, otherwise at the end of
        // the text.
        model.anchors[RecordingId] = if (editor.focused) model.selMax else model.text.length
    }

    fun recordingGone() {
        model.anchors.remove(RecordingId)
    }

    /** Stored line of the recording anchor, or -1 when there is none. */
    fun recordingLine(): Int = model.anchors[RecordingId]
        ?.let { storedLine(model.insertionLine(it)) } ?: -1

    /** Model line -> stored line index: suggestion lines don't exist in the store. */
    private fun storedLine(modelLine: Int): Int {
        val suggested = model.lines.take(modelLine).count { it.suggested }
        return modelLine - suggested
    }

    private fun arrive(f: VoiceFragment) {
        // Suggestion is tried only when the fragment has one and no other is showing. If no
        // heading fits, the fragment is placed normally.
        if (f.suggestion != null && suggestionFor == null && suggest(f)) return
        place(f)
    }

    private fun place(f: VoiceFragment) {
        val anchor = model.anchors.remove(f.id)
        // Without an anchor the stored line index is used directly as a model line.
        val at = if (anchor != null) model.insertionLine(anchor) else f.anchorLine
        model.insertLines(at, NoteFormat.parse(f.aiText), LineMeta(fragment = f.id))
        // Text becomes aiText, which is what was just inserted.
        local[f.id] = f.copy(placed = true, suggestion = null, text = f.aiText)
        editor.refresh()
        settleIn(f.id)
    }

    private fun settleIn(id: Long) {
        // Starting at 0 makes decor show the block as arriving before the coroutine's first frame.
        // The key is removed once the 900 ms animation ends.
        settle[id] = 0f
        scope.launch {
            val progress = Animatable(0f)
            progress.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) {
                settle[id] = value
            }
            settle.remove(id)
        }
    }

    // ---------- smart merge ----------

    /** Insert the fragment as suggested lines under a matching heading. False if no heading with list lines fits. */
    private fun suggest(f: VoiceFragment): Boolean {
        val s = f.suggestion ?: return false
        val lines = model.lines
        // First heading whose trimmed text equals the suggested heading, ignoring case.
        val heading = lines.indices.firstOrNull { i ->
            lines[i].type == LineType.HEADING &&
                model.lineText(i).trim().equals(s.heading, ignoreCase = true)
        } ?: return false
        val groupTypes = setOf(LineType.CHECK, LineType.BULLET, LineType.LINK)
        var end = heading + 1
        // The group is the run of check, bullet and link lines right below the heading. New lines
        // go after its end.
        while (end < lines.size && lines[end].type in groupTypes) end++
        val similar = (heading + 1 until end).filter { lines[it].type != LineType.LINK }
        // A heading followed only by links, or by nothing, does not fit.
        if (similar.isEmpty()) return false
        val checks = similar.count { lines[it].type == LineType.CHECK }
        // Ties go to checks. Example: 2 checks among 4 non-link lines gives 4 >= 4, so CHECK. 1 of
        // 3 gives 2 < 3, so BULLET.
        val type = if (checks * 2 >= similar.size) LineType.CHECK else LineType.BULLET
        val blockText = s.items.joinToString("\n")
        val blockLines = s.items.map { LineMeta(type = type) }
        val block = RichText(blockText, blockLines, emptyList())
        // Lines are tagged both with the fragment and as suggested, so fragmentLines finds them
        // only with includeSuggested.
        model.insertLines(end, block, LineMeta(fragment = f.id, suggested = true))
        suggestionFor = f.id
        editor.refresh()
        return true
    }

    fun acceptSuggestion() {
        val id = suggestionFor ?: return
        val fragment = local[id] ?: return
        // If the suggested lines are gone, declining places the fragment at its anchor instead.
        val span = model.fragmentLines(id, includeSuggested = true) ?: return declineSuggestion()
        model.retag(span) { it.copy(suggested = false) }
        val text = model.markdown(span)
        // Format follows the type of the first accepted line.
        val format = if (model.lines[span.first].type == LineType.CHECK) FragmentFormat.TASKS else FragmentFormat.THESES
        model.anchors.remove(id)
        local[id] = fragment.copy(suggestion = null, placed = true, text = text, aiText = text, format = format)
        suggestionFor = null
        ignoreJob?.cancel(); ignoreJob = null
        editor.refresh()
    }

    fun declineSuggestion() {
        val id = suggestionFor ?: return
        model.fragmentLines(id, includeSuggested = true)?.let { model.removeLines(it) }
        suggestionFor = null
        ignoreJob?.cancel(); ignoreJob = null
        // Placing the copy with its suggestion cleared stops arrive from offering it again. With
        // no local entry the editor is only refreshed.
        local[id]?.let { place(it.copy(suggestion = null)) } ?: editor.refresh()
    }

    fun ignoredSuggestion() {
        if (suggestionFor == null || ignoreJob != null) return
        ignoreJob = scope.launch {
            delay(6_000)
            // Cleared before declineSuggestion, whose cancel of ignoreJob would otherwise cancel
            // this running coroutine.
            ignoreJob = null
            declineSuggestion()
        }
    }

    // ---------- interaction ----------

    fun onLabel(id: Long) {
        // Tapping the open label closes it. Tapping another label resets the previous panel first.
        if (selected == id) closePanel() else {
            closePanel()
            selected = id
        }
    }

    fun closePanel() {
        selected = null
        asSaid = false
        preview = null
        formatMenu = false
        panelBounds = null
    }

    fun toggleAsSaid() {
        val id = selected ?: return
        val fragment = local[id] ?: return
        val verbatim = fragment.verbatim ?: return
        if (!fragment.placed) return
        if (asSaid) {
            asSaid = false
            preview = null
            return
        }
        // Transient preview on a copy of the model; never touches the real model.
        val preview = EditorModel(model.toRich())
        val result = preview.replaceFragment(id, RichText(verbatim, listOf(LineMeta()), emptyList()))
        if (result != null) {
            this.preview = RichEditorState(preview.toRich())
            asSaid = true
        }
    }

    fun chooseFormat(format: FragmentFormat) {
        formatMenu = false
        val id = selected ?: return
        val fragment = local[id] ?: return
        if (format == fragment.format.choice) return
        // Edited fragments need confirmation because a rebuild overwrites their text. Only
        // confirmed rebuilds offer undo.
        if (fragment.edited) confirmFormat = format else rebuild(id, format, undo = false)
    }

    fun confirmRebuild() {
        val format = confirmFormat ?: return
        confirmFormat = null
        val id = selected ?: return
        rebuild(id, format, undo = true)
    }

    private fun rebuild(id: Long, format: FragmentFormat, undo: Boolean) {
        val fragment = local[id] ?: return
        val snapshot = model.snapshot()
        // A settle value of 0 marks the block as busy while the new text is built.
        settle[id] = 0f
        editor.refresh()
        scope.launch {
            val rebuilt = runCatching { VoiceFragments.textFor(fragment, format) }.getOrNull()
            // A failed rebuild, or a fragment whose lines vanished meanwhile, only clears the busy
            // mark.
            if (rebuilt == null || model.fragmentLines(id) == null) {
                settle.remove(id)
                editor.refresh()
                return@launch
            }
            model.replaceFragment(id, NoteFormat.parse(rebuilt))
            local[id] = fragment.copy(format = format, text = rebuilt, aiText = rebuilt, edited = false)
            editor.refresh()
            settleIn(id)
            if (undo) {
                snacks.show("Фрагмент перестроен", "Отменить") {
                    // Undo restores the model from before the rebuild along with the old fragment.
                    model.restore(snapshot)
                    local[id] = fragment
                    editor.refresh()
                }
            }
        }
    }

    fun removeLabel() {
        val id = selected ?: return
        val fragment = local[id] ?: return
        model.fragmentLines(id)?.let { model.retag(it) { m -> m.copy(fragment = null) } }
        // Lines stay in the body untagged. Detached and placed, the fragment is persisted
        // unchanged by merge and hidden by decor.
        local[id] = fragment.copy(detached = true, placed = true)
        model.anchors.remove(id)
        closePanel()
        editor.refresh()
    }

    fun deleteFragment() {
        val id = selected ?: return
        val fragment = local[id] ?: return
        val snapshot = model.snapshot()
        model.fragmentLines(id)?.let { model.removeLines(it) }
        model.anchors.remove(id)
        removed += id
        closePanel()
        editor.refresh()
        // The audio file is deleted only when the snackbar is dismissed while the id is still
        // removed, which means it was not undone.
        snacks.show("Фрагмент удалён", "Отменить", onDismissed = {
            if (id in removed) fragment.audioPath?.let { File(it).delete() }
        }) {
            model.restore(snapshot)
            removed -= id
            local[id] = fragment
            editor.refresh()
        }
    }

    /** Reconciles fragments touched by edits; rewritten ones lose their label. */
    fun syncEdits() {
        if (model.touched.isEmpty()) return
        val ids = model.touched.toList()
        // Cleared before processing, so each edit is reconciled once.
        model.touched.clear()
        var changed = false
        ids.forEach { id ->
            val fragment = local[id] ?: return@forEach
            if (!fragment.placed || fragment.detached) return@forEach
            val span = model.fragmentLines(id)
            // Missing lines compare as an empty body.
            val body = span?.let { NoteFormat.plain(model.markdown(it)) } ?: ""
            val rewritten = VoiceText.rewritten(NoteFormat.plain(fragment.aiText), body)
            if (rewritten) {
                span?.let { model.retag(it) { m -> m.copy(fragment = null) } }
                local[id] = fragment.copy(edited = true, detached = true)
                if (selected == id) closePanel()
                changed = true
            } else if (!fragment.edited) {
                local[id] = fragment.copy(edited = true)
            }
        }
        if (changed) editor.refresh()
    }

    /** Values to persist: placed fragments carry their live text, pending ones their current anchor line. */
    fun merge(stored: List<VoiceFragment>): List<VoiceFragment> {
        val kept = stored.filter { it.id !in removed }
        val updated = kept.map { stored ->
            val live = local[stored.id]
            if (live != null && live.placed) {
                live.withText()
            } else {
                val anchor = model.anchors[stored.id]
                // Pending fragments persist their anchor converted to a stored line, or keep their
                // old line when they have no anchor.
                val line = if (anchor != null) storedLine(model.insertionLine(anchor)) else stored.anchorLine
                stored.copy(anchorLine = line)
            }
        }
        // Placed fragments missing from the stored list.
        val extra = local.values.filter { it.placed && it.id !in removed && stored.none { s -> s.id == it.id } }
        return updated + extra.map { it.withText() }
    }

    /** Copy of the fragment carrying its current text from the editor. */
    private fun VoiceFragment.withText(): VoiceFragment {
        // Detached fragments keep their last text. Placed ones whose lines are gone get empty
        // text.
        if (detached) return this
        val body = model.fragmentLines(id)?.let(model::markdown)
        return copy(text = body ?: "")
    }

    fun decor(recordingMs: Long?): FragmentDecor {
        val labels = linkedMapOf<Long, LabelInfo>()
        val pending = mutableListOf<PendingBlock>()
        local.values.forEach { f ->
            if (f.id in removed || f.detached) return@forEach
            if (f.placed) {
                labels[f.id] = LabelInfo(f.durationMs, quiet = f.edited)
            } else if (f.id != suggestionFor) {
                val offset = model.anchors[f.id] ?: return@forEach
                labels[f.id] = LabelInfo(f.durationMs, quiet = false)
                pending += PendingBlock(f.id, offset, placeholderOf(f))
            }
        }
        // The recording placeholder appears only while recordingMs is given and a recording anchor
        // exists.
        recordingMs?.let {
            model.anchors[RecordingId]?.let { offset ->
                labels[RecordingId] = LabelInfo(it, quiet = false, clickable = false)
                pending += PendingBlock(
                    RecordingId, offset,
                    "Говори — текст появится здесь",
                )
            }
        }
        // Sorting by id puts the recording block, id -1, first. The last argument is the selected
        // id only while the as-said view is on.
        return FragmentDecor(labels, pending.sortedBy { it.id }, selected, settle.toMap(), selected.takeIf { asSaid })
    }

    private fun placeholderOf(f: VoiceFragment): String =
        f.verbatim?.let(VoiceText::raw)
            ?: if (f.state == FragmentState.WAITING) "Аудио сохранено — текст появится после расшифровки"
            else "Расшифровываю…"

    companion object {
        /**
         * Shares the anchors and labels maps with fragment ids.
         */
        private const val RecordingId = -1L
    }
}
