/*
 * Renders a stateless first-run setup card from a SetupState snapshot: the permissions step always
 * appears, while the widget and tile steps depend on support flags, with static hints around them.
 * Each step shows either a check icon or an action button that calls its callback. The card never
 * changes the flags itself, so a step turns into a check only once the caller passes a new
 * SetupState. The closing button changes its label with allDone but always calls onHide.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.tordevik.app.R
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.SheetAction
import ru.tordevik.app.ui.theme.Ds

/**
 * Карточка настройки первого запуска: что и где включить, чтобы запись
 * стартовала из любого сценария. Шаги помечаются статусом из [SetupState],
 * финал — текстовая кнопка справа, общая [SheetAction].
 */
@Composable
fun SetupCard(
    state: SetupState,
    onGrantPermissions: () -> Unit,
    onAddWidget: () -> Unit,
    onAddTile: () -> Unit,
    onHide: () -> Unit
) {
    // The first padding comes before background, so it acts as an outer margin outside the rounded
    // shape. The second padding is inner content padding. Its end inset is 8dp, not 16dp, so the
    // action buttons sit closer to the edge. Text blocks add their own 8dp end padding to make up
    // a full 16dp.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .fillMaxWidth()
            .background(Ds.colors.group, RoundedCornerShape(20.dp))
            .padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Записывай откуда удобно",
            color = Ds.colors.title,
            style = Ds.type.headline
        )
        // The end padding of 8dp plus the card's 8dp gives 16dp, the same as the start inset.
        Text(
            "За 3 секунды с экрана блокировки, из шторки или с виджета. " +
                "Настроить один раз — дальше само.",
            modifier = Modifier.padding(end = 8.dp),
            color = Ds.colors.muted,
            style = Ds.type.subheadline
        )

        SetupStep(
            "Микрофон и уведомления",
            "Голос и текст прямо с экрана блокировки",
            state.permissionsGranted, "Разрешить", onGrantPermissions
        )
        // When the widget is unsupported, the step is left out completely and no manual hint takes
        // its place, unlike the tile below.
        if (state.widgetSupported) {
            SetupStep(
                "Виджет на рабочий стол",
                "Одно касание — и запись пошла",
                state.widgetPlaced, "Добавить", onAddWidget
            )
        }
        // If the tile cannot be requested, a manual instruction replaces the step, so tileAdded is
        // never shown in that case.
        if (state.tileRequestSupported) {
            SetupStep(
                "Плитка в шторке",
                "Свайп вниз — и говорите, даже на блокировке",
                state.tileAdded, "Добавить", onAddTile
            )
        } else {
            // Плитку нельзя добавить запросом — инструкция руками.
            Hint(
                "Плитка в шторке: откройте шторку → карандаш → перетащите " +
                    "«Записать мысль» наверх."
            )
        }
        Hint(
            "В любом приложении: «Поделиться» → tordevik, или выделите текст → " +
                "«В tordevik». Долгое нажатие на иконку — «Голосом» и «Текстом»."
        )

        // Samsung: пошаговый способ открыть tordevik боковой клавишей.
        if (state.isSamsung) {
            Hint(
                "Samsung: Настройки → Дополнительные функции → Боковая клавиша " +
                    "→ Двойное нажатие → Открыть приложение → tordevik."
            )
        }

        // Arrangement.End pushes the single closing action to the right edge of the card.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // allDone is read as given from the state and is not derived from the step flags here.
            SheetAction(
                if (state.allDone) "Готово" else "Скрыть",
                onHide
            )
        }
    }
}

@Composable
private fun SetupStep(
    title: String,
    hint: String,
    done: Boolean,
    action: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts all the width that remains, so the icon or button keeps its
        // natural size at the right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = Ds.colors.title, style = Ds.type.bodyStrong)
            Text(hint, color = Ds.colors.muted, style = Ds.type.footnote)
        }
        // A finished step shows only the check, so its action can no longer be triggered from this
        // card.
        if (done) {
            DsIcon(
                R.drawable.ic_m_check,
                Modifier.padding(horizontal = 14.dp),
                size = 22.dp,
                tint = Ds.colors.accent,
                contentDescription = "Готово"
            )
        } else {
            SheetAction(action, onClick)
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Uses the same 8dp end padding as the subtitle, so hints end 16dp from the card edge.
    Text(
        text,
        modifier = Modifier.padding(end = 8.dp),
        color = Ds.colors.muted,
        style = Ds.type.footnote
    )
}
