/*
 * Composable screen that gathers every way of capturing a thought and lets the user turn each one
 * on, driven entirely by the flags and callbacks in CaptureControls and its optional setup
 * snapshot. Rows fall into sections: a permission prompt shown only while permissions are missing,
 * configurable channels (notification, tile, widget, gesture), channels that need no setup, and a
 * background-work section on some devices. The only local state is the instruction pair. Rows fill
 * it, and the dialog at the end shows it until the user closes it.
 */
package ru.tordevik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import ru.tordevik.app.reminder.BackgroundAccess
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.theme.Ds

/** Экран «Способы записи» — все пути записи мысли и их включение, в одном месте. */
@Composable
fun CaptureSettingsScreen(
    controls: CaptureControls,
    onOpenGesture: () -> Unit,
    onBack: () -> Unit,
) {
    // Taken here because a composition local can only be read during composition, while the
    // background-access click handler further down runs outside it.
    val ctx = LocalContext.current
    // Setup may be null, and each check below treats null differently: the permission section is
    // hidden, the tile falls back to instructions, and the widget still shows its add button with
    // done false.
    val setup = controls.setup

    // Пошаговая инструкция (заголовок, текст), показываемая в диалоге.
    var instruction by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The same scroll state drives the column and the top bar, so the bar gets scrolled = true as
    // soon as the content moves off the top.
    val scroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar("Способы записи", onBack, scrolled = scroll.value > 0)

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // Пока разрешения не выданы — первым делом просим их.
            if (setup != null && !setup.permissionsGranted) {
                // Needs a non-null setup, so an unknown permission state shows no prompt rather
                // than a false one.
                Section("Сначала") {
                    StatusRow(
                        CaptureChannel.PERMISSIONS.title, CaptureChannel.PERMISSIONS.hint,
                        done = false, actionLabel = "Разрешить",
                        onAction = controls.grantPermissions,
                    )
                }
            }

            Section(
                title = "Без открытия приложения",
                hint = "Включи то, что удобно. Можно несколько.",
            ) {
                SwitchRow(
                    CaptureChannel.NOTIFICATION.title, CaptureChannel.NOTIFICATION.hint,
                    checked = controls.quickNotification,
                    onCheckedChange = controls.setQuickNotification,
                )
                Divider()
                // Если система умеет запросить добавление плитки — кнопка, иначе пошаговая инструкция.
                if (setup != null && setup.tileRequestSupported) {
                    // When the system can request the tile, the button calls controls.addTile and
                    // the done mark follows setup.tileAdded; the info action opens only the
                    // removal steps.
                    StatusRow(
                        CaptureChannel.TILE.title, CaptureChannel.TILE.hint,
                        done = setup.tileAdded, actionLabel = "Добавить", onAction = controls.addTile,
                        onInfo = {
                            instruction = "Убрать плитку" to
                                "Открой шторку целиком → карандаш → перетащи «Записать мысль» вниз, в неактивные."
                        },
                    )
                } else {
                    // Also taken when setup is null. The `== true` check then yields false, and
                    // the action button opens the add steps instead of calling a system request.
                    StatusRow(
                        CaptureChannel.TILE.title,
                        "Шторка → карандаш → перетащи «Записать мысль» наверх",
                        done = setup?.tileAdded == true, actionLabel = "Как",
                        onAction = {
                            instruction = "Добавить плитку" to
                                "Открой шторку целиком → карандаш → перетащи «Записать мысль» в активные."
                        },
                        onInfo = {
                            instruction = "Убрать плитку" to
                                "Открой шторку целиком → карандаш → перетащи «Записать мысль» вниз, в неактивные."
                        },
                    )
                }
                Divider()
                // The plain info row appears only when setup is known and reports no widget
                // support. A null setup falls through to the add button, with done false.
                if (setup != null && !setup.widgetSupported) {
                    InfoRow(CaptureChannel.WIDGET.title,
                        "Добавь виджет «tordevik» через меню рабочего стола")
                } else {
                    StatusRow(
                        CaptureChannel.WIDGET.title, CaptureChannel.WIDGET.hint,
                        done = setup != null && setup.widgetPlaced, actionLabel = "Добавить",
                        onAction = controls.addWidget,
                        onInfo = {
                            instruction = "Убрать виджет" to
                                "Удерживай виджет tordevik на рабочем столе → «Удалить» или перетащи его вверх, на «Удалить»."
                        },
                    )
                }
                Divider()
                // The badge only reflects controls.gestureEnabled; the setting itself is changed
                // on the screen opened by onOpenGesture.
                LinkRow(
                    CaptureChannel.GESTURE.title, CaptureChannel.GESTURE.hint,
                    badge = if (controls.gestureEnabled) "Вкл." else "Выкл.",
                    onClick = onOpenGesture,
                )
            }

            // Каналы, которые работают всегда — без настройки и разрешений.
            Section("Работают всегда") {
                // The fixed suffix is appended to the channel hint.
                InfoRow(
                    CaptureChannel.SHARE.title,
                    CaptureChannel.SHARE.hint + " — выбери «tordevik» в списке.",
                )
                Divider()
                InfoRow(CaptureChannel.ASSISTANT.title, CaptureChannel.ASSISTANT.hint)
            }

            // Checked on every recomposition, with nothing remembered. The button hands the
            // context captured at the top to BackgroundAccess.open.
            if (BackgroundAccess.aggressiveOem()) {
                Section("Если не срабатывает") {
                    LinkRow(
                        "Работа в фоне",
                        "Телефон может закрывать tordevik в фоне — тогда не придут напоминания и не сработает быстрая запись",
                        actionLabel = "Разрешить",
                        onClick = { BackgroundAccess.open(ctx) },
                    )
                }
            }
        }
    }

    // Drawn after the Column so it sits over the screen. Both confirm and dismiss set instruction
    // to null, which removes the dialog on the next recomposition.
    instruction?.let { (heading, body) ->
        DsDialog(title = heading, message = body, confirmText = "Понятно", onConfirm = { instruction = null },
            onDismiss = { instruction = null }, false, null)
    }
}
