/*
 * Decodes an image file into a downscaled Compose ImageBitmap on the IO dispatcher. loadThumbnail
 * builds a one-shot NoteThumbnailLoader and invokes it. The loader reads only the image bounds
 * first, then picks a power-of-two sample size and decodes the pixels once.
 */
package ru.tordevik.app.ui.design

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

private class NoteThumbnailLoader(
    private val path: String,
    private val sizePx: Int,
) {
    suspend operator fun invoke(): ImageBitmap? = withContext(Dispatchers.IO) {
        // Any exception thrown while decoding becomes a null result.
        runCatching {
            val file = File(path)
            if (!file.exists()) return@withContext null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            var sample = 1
            // Doubles the sample while both halved sides still reach sizePx, so both sides of the
            // result stay at least sizePx. For example, 4000×3000 with sizePx 500 stops at sample
            // 4, giving 1000×750.
            while (opts.outWidth / (sample * 2) >= sizePx && opts.outHeight / (sample * 2) >= sizePx) {
                sample *= 2
            }
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?.asImageBitmap()
        }.getOrNull()
    }
}

/** Миниатюра файла [path] не меньше [sizePx] по каждой стороне; null — файла нет или он не читается. */
internal suspend fun loadThumbnail(path: String, sizePx: Int): ImageBitmap? = NoteThumbnailLoader(path, sizePx)()
