package ru.tordevik.app.reminder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tordevik.app.ui.theme.Ds

/**
 * The alarm surface: time, title, optional label and details, and the action buttons.
 */
@Composable
fun AlarmScreen(
    title: String,
    time: String,
    label: String?,
    // Optional extra text, shown centered and cut to five lines.
    details: String? = null,
    // When null, no "Сделано" button is shown and dismiss takes the solid accent.
    onDone: (() -> Unit)?,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
    onOpen: (() -> Unit)?,
    // When false, a fixed vertical padding replaces the system bar insets.
    systemInsets: Boolean = true,
) {
    // Either the system bar insets or a fixed 24dp comes first, then 24dp more on every side.
    // Without insets the top and bottom padding is 48dp in total.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ds.colors.background)
            .then(
                if (systemInsets) Modifier.statusBarsPadding().navigationBarsPadding()
                else Modifier.padding(vertical = 24.dp),
            )
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Будильник",
            style = Ds.type.footnoteStrong,
            color = Ds.colors.accent,
        )
        // The two weighted spacers share the leftover height 1 : 1.3, so the time and title block
        // sits a little above center: about 43% of the free space goes above it and 57% below.
        Spacer(Modifier.weight(1f))
        Text(
            time,
            style = Ds.type.largeTitle.copy(fontSize = 64.sp, lineHeight = 72.sp),
            color = Ds.colors.title,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            title,
            style = Ds.type.title1,
            color = Ds.colors.title,
            textAlign = TextAlign.Center,
        )
        // A blank label is skipped together with its spacer, so no empty gap is left under the
        // title.
        if (!label.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(label, style = Ds.type.body, color = Ds.colors.muted, textAlign = TextAlign.Center)
        }
        // The same rule applies here: blank details add neither text nor the 16dp spacer.
        if (!details.isNullOrBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                details,
                style = Ds.type.body,
                color = Ds.colors.labelSecondary,
                textAlign = TextAlign.Center,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.weight(1.3f))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The buttons always run done, snooze, dismiss, open. Only the first and last are
            // optional.
            if (onDone != null) {
                AlarmButton("Сделано", Ds.colors.accent, Color.White, onClick = onDone)
            }
            AlarmButton("Через 10 мин", Ds.colors.group, Ds.colors.title, onClick = onSnooze)
            // Dismiss takes the solid accent only when there is no "Сделано" button.
            val closeBg = if (onDone == null) Ds.colors.accent else Ds.colors.group
            val closeFg = if (onDone == null) Color.White else Ds.colors.title
            AlarmButton("Выключить", closeBg, closeFg, onClick = onDismiss)
            if (onOpen != null) {
                AlarmButton("Открыть заметку", Ds.colors.group, Ds.colors.accent, onClick = onOpen)
            }
        }
    }
}

@Composable
private fun AlarmButton(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // The clip comes before the background and the click handler, so both the fill and the press
    // ripple keep the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Ds.type.button, color = fg)
    }
}
