package ru.tordevik.app.capture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.tordevik.app.data.CaptureSource

/**
 * Пункт PROCESS_TEXT — «Сохранить в tordevik» во всплывающей панели
 * выделенного текста, рядом с «Копировать»/«Перевести».
 *
 * Сохраняет выделенный текст сразу, без экрана захвата, и показывает
 * короткое подтверждение.
 */
class ProcessTextActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trimmed, so a selection of only spaces counts as empty.
        val selected = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?.toString()
            ?.trim()

        // With nothing to save, it closes without a toast.
        if (selected.isNullOrEmpty()) {
            finish()
            return
        }

        Capture.saveText(this, selected, CaptureSource.SELECTION)
        Capture.toast(this, "Сохранено в tordevik")
        // Every path ends with finish, so the activity never stays open.
        finish()
    }
}
