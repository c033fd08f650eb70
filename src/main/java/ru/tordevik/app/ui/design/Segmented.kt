/*
 * Draws a segmented selector over a generic option list: each option becomes an equal-width
 * clickable tab inside a rounded track, and the option equal to selected sits on a raised
 * surface-colored pill. Selection is not stored here. A tap only calls onSelect, so the caller
 * must pass the new value back as selected before the highlight moves.
 */
package ru.tordevik.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.tordevik.app.ui.theme.Ds

/**
 * Сегментированная плашка: сегменты делят ширину поровну, активный сегмент —
 * плашка цвета surface с тенью. Высота 36, внутренний отступ 2.
 */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 2dp inner padding leaves a rim of track color around the active pill, whose 8dp corners
    // sit inside the track's 10dp ones.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Ds.colors.field)
            .padding(2.dp),
    ) {
        // Matching uses equals, so every option equal to selected is highlighted, and if none
        // matches, no segment is.
        options.forEach { opt ->
            val on = opt == selected
            val sel = RoundedCornerShape(8.dp)
            // The shadow and background come before clip so the clip does not cut the shadow,
            // while the clip still bounds the click ripple to the rounded segment.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(
                        if (on) {
                            // Тень и фон — только у активного сегмента
                            Modifier
                                .figmaShadow(sel, elevation = 1.dp, blur = 3.dp, color = Color(0x1F000000))
                                .background(Ds.colors.surface, sel)
                        } else {
                            // Inactive segments add nothing, so the track color shows through
                            // them.
                            Modifier
                        },
                    )
                    .clip(sel)
                    .clickable(role = Role.Tab) { onSelect(opt) },
                contentAlignment = Alignment.Center,
            ) {
                val ty = Ds.type
                Text(
                    label(opt),
                    style = if (on) ty.footnoteStrong else ty.footnote,
                    color = if (on) Ds.colors.title else Ds.colors.labelSecondary,
                )
            }
        }
    }
}
