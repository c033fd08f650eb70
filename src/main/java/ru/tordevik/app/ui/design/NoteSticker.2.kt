package ru.tordevik.app.ui.design

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.io.File
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.localTour
import ru.tordevik.app.ui.onboarding.tourTarget

// Note card: body drawn by sticker kind, a processing mark in the corner,
// and a long-press menu.
@Composable
fun NoteSticker(
    note: Note,
    onOpen: () -> Unit,
    onToggleDone: () -> Unit,
    onToggleCheck: (Int) -> Unit,
    onMoveToFolder: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var menu by remember { mutableStateOf(false) }
    val parsed = remember(note.body) { NoteFormat.parse(note.body) }
    val checks = remember(parsed) {
        val lines = parsed.text.split('\n')
        parsed.lines.mapIndexedNotNull { i, ln ->
            if (ln.type == LineType.CHECK) {
                // Index i is used for both the parsed line records and the split text lines; if
                // the text has fewer lines, the item gets an empty label instead of throwing.
                CheckItem(i, lines.getOrElse(i) { "" }, ln.checked)
            } else null
        }
    }
    // Existence is checked only when the path changes; a file removed later still counts as
    // present until then.
    val hasImage = remember(note.imagePath) {
        val path = note.imagePath
        path != null && File(path).exists()
    }
    val kind = stickerKind(note, hasImage, checks.isNotEmpty())
    val shape = RoundedCornerShape(16.dp)
    // Processing state, shown as a mark on the card.
    val processing = processingOf(note)

    // "Done" flash when AI finishes.
    var flash by remember { mutableStateOf(false) }
    // Seeded from the first processing value, so a note that is already idle when first shown
    // never flashes; only a busy-to-idle change can.
    var was by remember { mutableStateOf(processing != Processing.NONE) }
    LaunchedEffect(processing) {
        val nowBusy = processing != Processing.NONE
        // The flash needs both the busy-to-idle change and aiStatus "done", so an idle state with
        // any other status ends without the flash.
        if (was && !nowBusy && note.aiStatus == "done") {
            flash = true
            delay(700)
            flash = false
        }
        // Updated after the check so the next change of processing is compared with this one, not
        // the original.
        was = nowBusy
    }
    val tour = localTour.current
    val tourMod = modifier.then(
        if (tour != null && tour.marks(note.id))
            Modifier.tourTarget(tour, TourTarget.NOTE) else Modifier
    )
    Box(modifier = tourMod, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(stickerColor(note, kind))
                .animateContentSize()
                .combinedClickable(onClick = onOpen, onLongClick = { menu = true })
                // A photo gets only a thin frame, slightly deeper at the bottom.
                .then(
                    if (kind == StickerKind.PHOTO)
                        Modifier.padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 12.dp)
                    else Modifier.padding(14.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            when (kind) {
                StickerKind.TASK -> TaskBody(note, onToggleDone)
                StickerKind.EVENT -> EventBody(note)
                StickerKind.REMINDER -> ReminderBody(note)
                StickerKind.CHECKLIST -> ChecklistBody(note, checks, onToggleCheck)
                StickerKind.ITEMS -> ItemsBody(note)
                StickerKind.PHOTO -> PhotoBody(note)
                StickerKind.NOTE -> NoteBody(note, processing == Processing.TRANSCRIBING)
            }
        }
        // Status mark in the top-right corner.
        val markMod = Modifier.align(Alignment.TopEnd).padding(top = 5.dp, end = 5.dp)
        // An active processing mark takes precedence over the done flash, so both are never shown
        // at once.
        when {
            processing != Processing.NONE -> ProcessingMark(processing, markMod)
            flash -> ProcessedFlash(markMod)
        }
        // Declared inside the Box so the menu anchors to this card.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItems(note, onMoveToFolder, onTogglePin, onDelete) { menu = false }
        }
    }
}
