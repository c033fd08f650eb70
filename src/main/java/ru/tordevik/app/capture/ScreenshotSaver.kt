package ru.tordevik.app.capture

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import ru.tordevik.app.data.CaptureSource

/**
 * Принимает готовый скриншот (от TouchReplayService или ScreenshotService),
 * пишет его в файл и отдаёт ждущему диалогу захвата. Если никто не ждёт —
 * скриншот из жеста «P» — он сохраняется отдельной заметкой.
 */
object ScreenshotSaver {

    private val main = Handler(Looper.getMainLooper())

    /** The waiting capture dialog's callback; null when no dialog waits. Read on the main thread. */
    private var attachTo: ((File?) -> Unit)? = null

    fun setAttachTo(callback: ((File?) -> Unit)?) {
        attachTo = callback
    }

    /** Writes [bitmap] as PNG under filesDir/images. Runs on a worker thread; delivery is on main. */
    fun save(context: Context, bitmap: Bitmap) {
        val app = context.applicationContext
        val file = runCatching {
            val dir = File(app.filesDir, "images").apply { mkdirs() }
            File(dir, "shot-${System.currentTimeMillis()}.png").also { out ->
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.getOrNull()
        bitmap.recycle()
        main.post {
            val callback = attachTo
            when {
                callback != null -> callback(file)
                file != null -> {
                    Capture.saveText(app, "", CaptureSource.GESTURE, file.absolutePath)
                    Capture.toast(app, "Скриншот сохранён")
                }
            }
        }
    }

    /** No shot is coming: the waiting dialog gets null. */
    fun failed() {
        main.post { attachTo?.invoke(null) }
    }
}
