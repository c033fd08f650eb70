/*
 * Wraps the platform speech recogniser for a composable screen. rememberVoiceQuery keeps one
 * VoiceQuery per composition, built on the application context, and destroys its recogniser when
 * the composition leaves. start creates the recogniser lazily, installs a listener and begins
 * Russian free-form recognition with partial results. Recognised text passes through deliver to
 * the latest callback, and listening drops back to false on a final result or an error.
 */
package ru.tordevik.app.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Voice input through the system recogniser in Russian; partial and final
 * transcriptions are delivered through [onText]. When no recogniser is
 * [available], starting does nothing.
 */
@Composable
fun rememberVoiceQuery(onText: (String) -> Unit): VoiceQuery {
    val context = LocalContext.current
    // The remembered VoiceQuery reads callback.value on each delivery, so it always calls the
    // newest onText without being rebuilt on recomposition.
    val callback = rememberUpdatedState(onText)
    val query = remember { VoiceQuery(context.applicationContext) { callback.value } }
    DisposableEffect(query) { onDispose { query.release() } }
    return query
}

class VoiceQuery(
    private val context: Context,
    private val onText: () -> ((String) -> Unit),
) {
    val available = SpeechRecognizer.isRecognitionAvailable(context)

    var listening by mutableStateOf(false)
        private set

    val permitted: Boolean
        get() = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    private var recognizer: SpeechRecognizer? = null

    fun start() {
        if (!available || listening) return
        // One recogniser is created and reused across starts until release clears it.
        val engine = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        engine.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                deliver(results)
                listening = false
            }
            override fun onPartialResults(partialResults: Bundle?) = deliver(partialResults)
            override fun onError(error: Int) { listening = false }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        // Setting listening before startListening makes a repeated start return early at the guard
        // above.
        listening = true
        engine.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    fun stop() {
        // stopListening leaves listening true; it only becomes false once onResults or onError
        // arrives.
        if (listening) recognizer?.stopListening()
    }

    internal fun release() {
        recognizer?.destroy()
        // Clearing the field lets a later start build a fresh recogniser.
        recognizer = null
    }

    private fun deliver(bundle: Bundle?) {
        // Only the first hypothesis is used, so for ["", "привет"] the blank first entry is
        // skipped and nothing is delivered.
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            ?.takeIf(String::isNotBlank)
            ?.let { onText()(it) }
    }
}
