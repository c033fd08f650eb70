/*
 * Builds the pointer handler for the voice search button. When voice input is available and
 * permitted, holding the press records and releasing it stops recording. Otherwise only a
 * completed tap does anything. It asks for microphone permission if voice is available, or else
 * opens the system speech recognizer in free-form Russian mode.
 */
package ru.tordevik.app.ui.home

import android.Manifest
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Долгое нажатие — запись, отпускание — остановка (диктуйте и отпустите). */
internal fun voiceSearchPointerInput(
    voice: VoiceQuery,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    voiceDialog: ManagedActivityResultLauncher<Intent, ActivityResult>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onPress = {
            if (voice.available && voice.permitted) {
                // Удерживаем — пишем, отпустил — останавливаем (диктуйте и отпустите).
                voice.start()
                // tryAwaitRelease returns on both release and cancellation, so stop runs either
                // way.
                tryAwaitRelease()
                voice.stop()
            } else if (tryAwaitRelease()) {
                // Короткое нажатие — разрешаем/запускаем диалог с первого раза.
                if (voice.available) {
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    // Any exception from launching the recognizer dialog is caught and dropped.
                    runCatching {
                        voiceDialog.launch(
                            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU"),
                        )
                    }
                }
            }
        },
    )
}
