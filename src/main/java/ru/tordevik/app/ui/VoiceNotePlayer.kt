package ru.tordevik.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.mutableLongStateOf

import java.io.File

import ru.tordevik.app.data.Note

/** Воспроизведение голосовых заметок: одновременно играет не больше одной. */
class VoiceNotePlayer {
    private var mediaPlayer: MediaPlayer? = null
    private val playing = mutableLongStateOf(-1L)

    val playingId: Long
        get() = playing.longValue

    fun toggle(note: Note) = toggle(note.id, note.audioPath)

    fun toggle(id: Long, audioPath: String?) {
        // This is read before stop(), which resets playingId to -1. Tapping the note that is
        // playing therefore only stops it.
        val sameClip = playingId == id
        stop()
        if (sameClip || audioPath == null) return
        if (!File(audioPath).exists()) return
        // If setup or prepare throws, the player is released, nothing is recorded as playing and
        // playingId stays -1.
        val player = MediaPlayer()
        runCatching {
            player.apply {
                setDataSource(audioPath)
                setOnCompletionListener { this@VoiceNotePlayer.stop() }
                prepare()
                start()
            }
            mediaPlayer = player
            playing.longValue = id
        }.onFailure { player.release() }
    }

    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
        playing.longValue = -1L
    }
}
