package ru.tordevik.app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** Декод для кадра: экрану не нужно полное разрешение, доли те же. */
fun decodePreview(file: File, maxSide: Int = 640): Bitmap? = runCatching {
    // The first pass reads only the dimensions, with no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // The sample size doubles until the longer side fits. For 4000×3000 and 640, 4000/4 = 1000 is
    // still too big, and 4000/8 = 500 fits, so the sample is 8.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )
}.getOrNull()

fun formatDuration(ms: Long): String {
    // 125_000 ms gives "2:05". Negative values become "0:00".
    val total = (ms / 1_000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/** Начало локальных суток, в которые попадает момент [at]. */
private fun dayStart(at: Long): Long {
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(at)
        .atZone(zone)
        .toLocalDate()
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()
}
