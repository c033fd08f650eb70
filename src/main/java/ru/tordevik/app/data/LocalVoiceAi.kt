package ru.tordevik.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The on-device [VoiceAi]: it reshapes the dictated words by rules and never invents them. Both passes run off the
 * main thread.
 */
object LocalVoiceAi : VoiceAi {

    override suspend fun process(verbatim: String, format: FragmentFormat): String =
        withContext(Dispatchers.Default) { VoiceText.format(verbatim, format) }

    override suspend fun smartInsert(body: String, verbatim: String): SmartInsert? =
        withContext(Dispatchers.Default) { VoiceText.smartInsert(body, verbatim) }
}
