package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.theme.Ds

/** Обычная заметка: заголовок, ниже — краткий текст или строки расшифровки. */
@Composable
private fun NoteBody(note: Note, transcribing: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        StickerTitle(note)
        // Краткий текст заметки под заголовком.
        val s = previewOf(note)
        when {
            // Transcription takes precedence: the preview is hidden while transcribing, even when
            // non-empty. The spacer plus the column spacing gives an 8 dp gap.
            transcribing -> { Spacer(Modifier.height(4.dp)); TranscribingLines() }
            // An empty preview draws nothing, so no blank gap remains under the title.
            s.isNotEmpty() -> Text(
                text       = s,
                color      = Ds.colors.muted,
                style      = Ds.type.footnote,
                maxLines   = 4,
                overflow   = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Фото-заметка: сверху превью кадра, ниже — заголовок и краткий текст. */
@Composable
private fun PhotoBody(note: Note) {
    // 180 dp converted to whole pixels for the current density, e.g. 360 px at density 2.0, so the
    // thumbnail is requested at device pixel size.
    val px = with(LocalDensity.current) { (108.dp + 72.dp).roundToPx() }
    val thumb = rememberThumbnail(note.imagePath, px)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Ds.colors.fillQuaternary),
        ) {
            // Without a thumbnail the filled 110 dp box stays as a placeholder, keeping the
            // sticker height unchanged.
            if (thumb != null) {
                Image(
                    bitmap          = thumb,
                    contentDescription = null,
                    contentScale    = ContentScale.Crop,
                    modifier        = Modifier.fillMaxWidth().height(110.dp),
                )
            }
        }
        // Only the text is inset; the image spans the full width.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            StickerTitle(note, 2)
            val s = previewOf(note)
            if (s.isNotEmpty()) {
                Text(
                    text       = s,
                    color      = Ds.colors.muted,
                    style      = Ds.type.footnote,
                    maxLines   = 2,
                    overflow   = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
