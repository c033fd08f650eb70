/*
 * Shows a fullscreen crop overlay on a bitmap and then writes the chosen region of the image file
 * to a new file. CropScreen keeps one CropBox whose edges are fractions of the image, starting
 * from CropBox.ALL. Drag gestures on a Canvas rewrite that box, the same Canvas redraws the scrim
 * and handles from it, and the done action hands it to onDone. cropFile maps those fractions onto
 * the file's pixel size, decodes only that region and re-encodes it beside the source. Touch
 * handling and drawing both assume the image is fitted and centred, and they recompute the same
 * offsets.
 */
package ru.tordevik.app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import ru.tordevik.app.ui.theme.Ds

/**
 * Crop as a fullscreen overlay. Drag a corner handle to resize, or drag inside the rect to move it.
 */
@Composable
fun CropScreen(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onDone: (CropBox) -> Unit,
) {
    // The system back gesture takes the same path as the cancel action.
    BackHandler(onBack = onCancel)
    // The box is delegated state that is read on every gesture callback and draw pass, so each
    // write made while dragging triggers a redraw with the new edges.
    var box by remember { mutableStateOf(CropBox.ALL) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Top bar: Отмена / Готово
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarAction("Отмена", Color.White, onCancel)
            Text(
                "Кадрировать",
                style = Ds.type.headline,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // The lambda reads box at click time, so onDone receives the latest dragged rectangle.
            BarAction("Готово", Ds.colors.accent) { onDone(box) }
        }

        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            val density = LocalDensity.current
            val viewW = with(density) { maxWidth.toPx() }
            val viewH = with(density) { maxHeight.toPx() }
            // This is the same uniform scale as ContentScale.Fit. For example, a 1000x1600 px area
            // and a 4000x3000 bitmap give min(0.25, 0.533) = 0.25, so the image is drawn at
            // 1000x750.
            val fit = minOf(viewW / bitmap.width, viewH / bitmap.height)
            val imgW = bitmap.width * fit
            val imgH = bitmap.height * fit
            // This is the radius around a corner within which a press grabs that corner instead of
            // the body.
            val handleTouch = with(density) { 36.dp.toPx() }

            // The Image and the Canvas fill the same Box, so the Canvas coordinates line up with
            // the drawn picture.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Картинка",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(imgW, imgH) {
                            // The gesture block restarts when the fitted size changes, so these
                            // offsets stay current. In the example above, oy = (1600 - 750) / 2 =
                            // 425 and ox = 0.
                            val ox = (size.width - imgW) / 2f
                            val oy = (size.height - imgH) / 2f
                            // -1 none, 0=TL 1=TR 2=BL 3=BR, 4=move
                            var which = -1
                            // A drag is classified once, at its start. A corner within handleTouch
                            // wins over the inside test, so pressing near a corner resizes even
                            // from inside the rect. A press outside both sets -1, and that drag is
                            // neither used nor consumed.
                            detectDragGestures(
                                onDragStart = { p ->
                                    val corners = listOf(
                                        Offset(ox + box.left * imgW, oy + box.top * imgH),
                                        Offset(ox + box.right * imgW, oy + box.top * imgH),
                                        Offset(ox + box.left * imgW, oy + box.bottom * imgH),
                                        Offset(ox + box.right * imgW, oy + box.bottom * imgH),
                                    )
                                    val nearest = corners.indices.minByOrNull { (corners[it] - p).getDistance() }!!
                                    val insideRect = p.x >= corners[0].x && p.x <= corners[1].x &&
                                        p.y >= corners[0].y && p.y <= corners[2].y
                                    which = when {
                                        (corners[nearest] - p).getDistance() <= handleTouch -> nearest
                                        // The inside test treats corners[0] as top-left,
                                        // corners[1] as the right edge and corners[2] as the
                                        // bottom. This holds because every update keeps left <
                                        // right and top < bottom.
                                        insideRect -> 4
                                        else -> -1
                                    }
                                },
                                onDragEnd = { which = -1 },
                                onDrag = { change, drag ->
                                    if (which < 0) return@detectDragGestures
                                    change.consume()
                                    val dx = drag.x / imgW
                                    val dy = drag.y / imgH
                                    val minSize = 0.08f
                                    box = when (which) {
                                        // Drag deltas are converted from pixels to fractions, and
                                        // minSize keeps each side at least 0.08 of the image. Each
                                        // corner moves only its own two edges and leaves the
                                        // opposite ones fixed. For example, with right = 0.5 and
                                        // left = 0.45, a dx of 0.1 gives 0.55, which is clamped to
                                        // 0.42.
                                        0 -> box.copy(
                                            left = (box.left + dx).coerceIn(0f, box.right - minSize),
                                            top = (box.top + dy).coerceIn(0f, box.bottom - minSize),
                                        )
                                        // The top-right corner moves the right and top edges.
                                        // Right is kept between left + minSize and 1.
                                        1 -> box.copy(
                                            right = (box.right + dx).coerceIn(box.left + minSize, 1f),
                                            top = (box.top + dy).coerceIn(0f, box.bottom - minSize),
                                        )
                                        // The bottom-left corner moves the left and bottom edges.
                                        // Bottom is kept between top + minSize and 1.
                                        2 -> box.copy(
                                            left = (box.left + dx).coerceIn(0f, box.right - minSize),
                                            bottom = (box.bottom + dy).coerceIn(box.top + minSize, 1f),
                                        )
                                        // The bottom-right corner grows or shrinks only the right
                                        // and bottom edges.
                                        3 -> box.copy(
                                            right = (box.right + dx).coerceIn(box.left + minSize, 1f),
                                            bottom = (box.bottom + dy).coerceIn(box.top + minSize, 1f),
                                        )
                                        else -> {
                                            // Moving keeps the width and height fixed and clamps
                                            // the origin so the box stays inside the image. For
                                            // example, with w = 0.6, left = 0.3 and dx = 0.2, left
                                            // would be 0.5, which is clamped to 1 - 0.6 = 0.4, so
                                            // right ends at exactly 1.
                                            val w = box.right - box.left
                                            val h = box.bottom - box.top
                                            val l = (box.left + dx).coerceIn(0f, 1f - w)
                                            val t = (box.top + dy).coerceIn(0f, 1f - h)
                                            CropBox(l, t, l + w, t + h)
                                        }
                                    }
                                },
                            )
                        },
                ) {
                    // These must match the offsets in the gesture handler, or the drawn frame and
                    // the touch targets would drift apart.
                    val ox = (size.width - imgW) / 2f
                    val oy = (size.height - imgH) / 2f
                    val l = ox + box.left * imgW
                    val t = oy + box.top * imgH
                    val r = ox + box.right * imgW
                    val b = oy + box.bottom * imgH
                    // Scrim outside the crop rect.
                    val scrim = Color(0x99000000)
                    // The top and bottom bands span the full image width. The side bands that
                    // follow cover only the rows between t and b, so no area is darkened twice.
                    drawRect(scrim, Offset(ox, oy), Size(imgW, t - oy))
                    drawRect(scrim, Offset(ox, b), Size(imgW, (oy + imgH) - b))
                    drawRect(scrim, Offset(ox, t), Size(l - ox, b - t))
                    drawRect(scrim, Offset(r, t), Size((ox + imgW) - r, b - t))
                    // The outline is drawn after the scrim so it stays fully white.
                    drawRect(
                        Color.White,
                        topLeft = Offset(l, t),
                        size = Size(r - l, b - t),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                    // L-bracket handles.
                    val arm = 22.dp.toPx()
                    val th = 4.dp.toPx()
                    // Half the thickness centres each bar on the edge line and serves as the
                    // corner radius, which gives the bars rounded ends.
                    val cap = th / 2f
                    // Each corner is paired with a unit direction that points into the rect, and
                    // the arms extend along it.
                    val corners = listOf(
                        Offset(l, t) to Offset(1f, 1f),
                        Offset(r, t) to Offset(-1f, 1f),
                        Offset(l, b) to Offset(1f, -1f),
                        Offset(r, b) to Offset(-1f, -1f),
                    )
                    for ((c, d) in corners) {
                        // This is the horizontal arm. min() picks its left end whichever way it
                        // extends. For the right corners, d.x = -1 puts topLeft at r - arm.
                        drawRoundRect(
                            Color.White,
                            topLeft = Offset(kotlin.math.min(c.x, c.x + d.x * arm), c.y - cap),
                            size = Size(arm, th),
                            cornerRadius = CornerRadius(cap),
                        )
                        // This is the vertical arm. It uses the same min() trick on y, so the
                        // bottom corners draw upward from b - arm.
                        drawRoundRect(
                            Color.White,
                            topLeft = Offset(c.x - cap, kotlin.math.min(c.y, c.y + d.y * arm)),
                            size = Size(th, arm),
                            cornerRadius = CornerRadius(cap),
                        )
                    }
                }
            }
        }

        // A fixed hint about the gestures sits below the crop area.
        Text(
            "Потяни за углы или рамку — распознается только выделенное",
            style = Ds.type.footnote,
            color = Color(0xB3FFFFFF),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        )
    }
}

/**
 * Modifier order matters here. Clipping before clickable keeps the ripple inside the rounded
 * shape, and padding after clickable enlarges the tappable area.
 */
@Composable
private fun BarAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        style = Ds.type.subheadlineStrong,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )
}

/**
 * Writes the [box] region of [source] to a new file next to it and returns that file.
 * Returns [source] itself for the full-frame box, null on failure.
 */
fun cropFile(source: File, box: CropBox): File? = runCatching {
    // runCatching is inline, so this return exits cropFile itself and hands back the original file
    // untouched.
    if (box == CropBox.ALL) return source  // nothing to crop
    // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(source.absolutePath, opts)
    val w = opts.outWidth
    val h = opts.outHeight
    // Fractions are scaled to file pixels and truncated. For example, a width of 4000 with left
    // 0.25 and right 0.755 gives 1000..3020.
    val rect = Rect(
        (box.left * w).toInt(),
        (box.top * h).toInt(),
        (box.right * w).toInt(),
        (box.bottom * h).toInt(),
    )
    // API 31 added the path-only overload, and older versions use the form with a shareable flag.
    // A null decoder hits !!, which throws, so runCatching turns it into a null result.
    val decoder = if (Build.VERSION.SDK_INT >= 31) {
        BitmapRegionDecoder.newInstance(source.absolutePath)
    } else {
        @Suppress("DEPRECATION")
        BitmapRegionDecoder.newInstance(source.absolutePath, false)
    }!!
    // Only the rect's pixels are decoded, so the full image is never held in memory. Passing null
    // options uses the defaults.
    val cropped = decoder.decodeRegion(rect, null)
    // The decoder is released as soon as the region is decoded, since it is not used again.
    decoder.recycle()
    // Re-encode in the source format: PNG stays PNG, everything else becomes JPEG q=92.
    val isPng = opts.outMimeType == "image/png"
    val ext = if (isPng) "png" else "jpg"
    val format = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    // The output goes in the same directory, with a name that differs per millisecond.
    val out = File(source.parentFile, "crop-${System.currentTimeMillis()}.$ext")
    // use() closes the stream even if compress throws, and that exception then makes cropFile
    // return null. The quality value applies to JPEG, because PNG encoding is lossless.
    out.outputStream().use { cropped.compress(format, 92, it) }
    // The cropped pixels are freed once written, and the new file is the result.
    cropped.recycle()
    out
}.getOrNull()
