/*
 * Compose helpers for voice note playback. rememberVoiceNotePlayer keeps one VoiceNotePlayer for
 * the caller's composition and stops it when that composition is left. VoicePlayerRow draws a
 * tappable row that calls toggle on that player for one note. Several rows can share one player.
 * Each row checks that its audio file exists and compares the player's playingId with the note id
 * to choose its icon and label.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import java.io.File

import ru.tordevik.app.R
import ru.tordevik.app.capture.formatDuration
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.TranscriptionStatus
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.theme.Ds

@Composable
fun rememberVoiceNotePlayer(): VoiceNotePlayer {
    // remember returns the same player on every recomposition. Without it, each recomposition
    // would build a new player.
    val player = remember { VoiceNotePlayer() }
    // The Unit key runs the effect once per entry into composition. When the caller leaves
    // composition, onDispose calls stop on the player.
    DisposableEffect(Unit) { onDispose { player.stop() } }
    return player
}

/** Компактная строка воспроизведения голосовой заметки. */
@Composable
fun VoicePlayerRow(note: Note, player: VoiceNotePlayer, modifier: Modifier = Modifier) {
    val audioPath = note.audioPath
    // False when the path is null or the file is missing on disk. This disables the tap, greys the
    // icon and drops the duration from the label.
    val hasAudio = audioPath != null && File(audioPath).exists()
    // Only the row whose note id equals the player's playingId shows the pause icon.
    val isPlaying = player.playingId == note.id
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Ds.colors.field)
            .clickable(enabled = hasAudio) { player.toggle(note) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsIcon(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
            size = 24.dp,
            tint = if (hasAudio) Ds.colors.accent else Ds.colors.muted,
            contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                if (hasAudio) "Голосовая заметка, ${formatDuration(note.durationMs)}" else "Голосовая заметка",
                style = Ds.type.subheadline,
                color = Ds.colors.labelPrimary,
            )
            // The status line shows only while transcription is IN_PROGRESS. Other statuses show
            // just the title.
            if (note.transcriptionStatus == TranscriptionStatus.IN_PROGRESS) {
                Text(
                    "расшифровывается…",
                    style = Ds.type.footnote,
                    color = Ds.colors.muted,
                )
            }
        }
    }
}
