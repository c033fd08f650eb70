package ru.tordevik.app.ui.onboarding.scenes

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Scene coordinate space: keyed anchor rects, with [origin] as the scene's
 * top-left and [scale] and [density] mapping pixels into scene units.
 */
class SceneSpace(private val density: Float, private val scale: Float) {
  var origin by mutableStateOf(Offset.Zero)
  val anchors = mutableStateMapOf<String, Rect>()
  /**
   * Example: origin (100, 200), scale 2, density 3, left 700 gives (700 - 100) / 2 / 3 = 100.
   */
  fun toScene(r: Rect) =
    Rect(
      (r.left - origin.x) / scale / density,
      (r.top - origin.y) / scale / density,
      (r.right - origin.x) / scale / density,
      (r.bottom - origin.y) / scale / density,
    )

  /** The center of the anchor under [key], or [fallback] while there is none. */
  fun center(key: String, fallback: Offset): Offset = anchors[key]?.center ?: fallback

  /**
   * Anchors [childId] under [key] by summing its offsets up to [root] and
   * placing them inside the [rootKey] anchor. The rect is written only when it
   * differs from the stored one, so this never becomes a state loop.
   */
  fun anchorChild(rootKey: String, root: View, childId: Int, key: String) {
    val child = root.findViewById<View>(childId) ?: return
    val origin = anchors[rootKey] ?: return
    // Zero width means the child is not laid out yet, so no rect is stored.
    if (child.width == 0) return
    var dx = 0f
    var dy = 0f
    var v: View? = child
    // left and top are parent-relative, so their sum up the chain is the offset inside root. The
    // loop also stops at a parentless view.
    while (v != null && v !== root) {
      dx += v.left
      dy += v.top
      v = v.parent as? View
    }
    // The pixel offsets are divided by density and placed relative to the rootKey rect.
    val rect =
      Rect(
        origin.left + dx / density,
        origin.top + dy / density,
        origin.left + (dx + child.width) / density,
        origin.top + (dy + child.height) / density,
      )
    if (anchors[key] != rect) anchors[key] = rect
  }
}
