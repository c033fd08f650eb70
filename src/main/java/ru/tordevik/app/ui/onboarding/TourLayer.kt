/*
 * Draws the onboarding overlay for whatever step the tour is on, switching on tour.step and,
 * inside the demo and parsed steps, on their sub-states. Everything shown is read from Tour state.
 * When a Tour method such as next, revealDemo or questDone changes that state, the layer
 * recomposes into the next page or bubble. Where a step needs the user on a particular screen, a
 * LaunchedEffect keyed on place compares the current place and calls navigate to pull them back.
 * Skip and finish actions update the tour first and only then call the host callbacks.
 */
package ru.tordevik.app.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.tordevik.app.Screen
import ru.tordevik.app.data.Settings
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.profile.CaptureWays
import ru.tordevik.app.ui.theme.Ds

/**
 * Слой тура поверх приложения: страница или пузырь текущего шага [Tour.step]. [place] — где
 * пользователь сейчас, [navigate] ведёт туда, где шаг показывает своё; «Пропустить обучение»
 * завершает тур и зовёт [onSkip], конец финала — [onFinish].
 */
@Composable
fun TourLayer(
    tour: Tour,
    place: TourPlace,
    captureControls: CaptureControls,
    navigate: (Screen) -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
) {
    // Shared by every skip action below: the tour records the "skipped" reason before the host's
    // onSkip runs.
    val skip = { tour.finish("skipped"); onSkip() }
    when (tour.step) {
        // These three steps share one screen; the step is not passed separately, so IntroScreen
        // gets only the tour.
        TourStep.HOOK, TourStep.NOTIFY, TourStep.SIGN_IN -> IntroScreen(tour)
        TourStep.DEMO -> when (tour.demoStage) {
            DemoStage.EDITING -> DemoEditor(tour)
            // Сохранённое демо «разбирается» на доске, потом показывается разобранным.
            DemoStage.RAW -> LaunchedEffect(tour.demoSavedAt) {
                // Keyed on demoSavedAt, so a new save restarts the wait. If the stage leaves RAW
                // before DEMO_PARSE_MS ends, the effect is cancelled with its composition and
                // revealDemo is not called.
                delay(DEMO_PARSE_MS)
                tour.revealDemo()
            }
            else -> {
                // Reruns on every change of place; anywhere except the board sends the user to
                // Screen.Home.
                LaunchedEffect(place) { if (place != TourPlace.BOARD) navigate(Screen.Home) }
                // Only a skip action is given, so this bubble has no forward button and the demo
                // stage has to change elsewhere for it to go away.
                Coach(
                    "Попробуй",
                    "Нажми «+» и напиши как есть: «${DemoNote.TEXT}».",
                    CoachActions(onSkip = skip),
                    target = tour.targets[TourTarget.PLUS],
                    passThrough = true,
                    pulse = true,
                )
            }
        }
        // Two bubbles in a fixed order. Phase 0 points at the note and offers the reminder choice;
        // its button sets phase 1 and opens Tasks. Phase 1 points at the demo task; its button
        // returns Home and calls tour.next().
        TourStep.PARSED -> if (tour.parsedPhase == 0) {
            Coach(
                "Разобрано",
                "tordevik понял: это дело на завтра в 10:00 — и напомнит о нём.",
                CoachActions("Дальше", { tour.parsedPhase = 1; navigate(Screen.Tasks) }, skip),
                target = tour.targets[TourTarget.NOTE],
                extra = { AlarmChoice(tour) },
            )
        } else {
            Coach(
                null,
                "Дело уже во вкладке «Дела», на своём дне.",
                CoachActions("Дальше", { navigate(Screen.Home); tour.next() }, skip),
                target = tour.targets[TourTarget.DEMO_TASK],
            )
        }
        // Настройка жеста открывается экраном поверх доски (место OTHER): страница его не закрывает.
        TourStep.CAPTURE -> if (place != TourPlace.OTHER) FullPage {
            Text("Записывай, не открывая приложение", color = Ds.colors.title, style = Ds.type.title1)
            // chooseWay receives every switch change together with its new enabled flag; the page
            // stays until "Дальше" or skip is pressed.
            CaptureWays(
                captureControls,
                onOpenGesture = { navigate(Screen.GestureSettings) },
                sceneHeight = 320.dp,
                onChoose = { way, enabled -> tour.chooseWay(way, enabled) },
            )
            PrimaryButton("Дальше", onClick = { tour.next() })
            TextButtonDs("Пропустить обучение", skip)
        }
        TourStep.QUEST -> {
            // Список заметок — состояние: новая заметка сама перерисует слой и закончит квест.
            val found = tour.findQuestNote()
            // Keyed on the found note's id, so the body runs once per distinct note and does
            // nothing while no note matches. questNoteFound is called before questDone("done")
            // ends the quest.
            LaunchedEffect(found?.id) {
                if (found != null) {
                    tour.questNoteFound(found.id)
                    tour.questDone("done")
                }
            }
            // Both the board and the note editor are allowed, so writing a note does not trigger
            // navigation. The bubble below appears only on the board and is hidden while the
            // editor is open.
            LaunchedEffect(place) { if (place != TourPlace.BOARD && place != TourPlace.NOTE) navigate(Screen.Home) }
            if (place == TourPlace.BOARD) Coach(
                "Теперь своё",
                "Запиши любую мысль или дело — «+» здесь или тем способом, что выбрал.",
                CoachActions("Позже", { tour.questDone("skipped") }),
                target = tour.targets[TourTarget.PLUS],
                passThrough = true,
                at = BubbleAt.TOP,
            )
        }
        // Квест кончается, как только заметка появилась: финал ждёт, пока человек выйдет из редактора.
        TourStep.FINALE -> if (place != TourPlace.NOTE) FullPage {
            // questCompleted picks the longer headline; otherwise only "Готово!" is shown.
            Text(
                if (tour.questCompleted) "Готово! Первая запись есть" else "Готово!",
                color = Ds.colors.title, style = Ds.type.title1,
            )
            // Works as an accordion: finaleOpen holds at most one question. Tapping the open one
            // sets it to null, and tapping another replaces it, so opening THOUGHT while AI is
            // open closes AI.
            FinaleQuestion.entries.forEach { q ->
                val open = tour.finaleOpen == q
                Column(
                    Modifier.fillMaxWidth().background(Ds.colors.surface, RoundedCornerShape(16.dp))
                        .clickable { tour.openQuestion(if (open) null else q) }.padding(16.dp),
                ) {
                    Text(q.title, color = Ds.colors.title, style = Ds.type.headline)
                    if (open) Text(answerOf(q), color = Ds.colors.muted, style = Ds.type.subheadline)
                }
            }
            // finishFinale updates the tour before onFinish hands control back.
            PrimaryButton("Начать", onClick = { tour.finishFinale(); onFinish() })
        }
        // DONE draws nothing over the app.
        TourStep.DONE -> {}
    }
}

/**
 * Как напомнить о деле — уведомлением или будильником. Выбор запоминает тур (им говорит шаг
 * уведомлений) и настройки напоминаний, по которым оно и придёт.
 */
@Composable
private fun AlarmChoice(tour: Tour) {
    // Until the tour has a choice, the highlight follows the stored setting. With alarmChosen null
    // and Settings.alarmEvents true, "Будильником" is marked; false means notification and true
    // means alarm.
    val alarm = tour.alarmChosen ?: Settings.alarmEvents
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(false to "Уведомлением", true to "Будильником").forEach { (way, label) ->
            val on = way == alarm
            Text(
                label,
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (on) Ds.colors.accent.copy(alpha = 0.12f) else Ds.colors.field)
                    .clickable { tour.chooseAlarm(way); Settings.saveAlarmEvents(way) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (on) Ds.colors.accent else Ds.colors.title,
                style = Ds.type.subheadline,
            )
        }
    }
}

/** Ответ на вопрос финала. */
private fun answerOf(q: FinaleQuestion): String = when (q) {
    // The when has no else branch, so a new FinaleQuestion entry will not compile until it gets an
    // answer here.
    FinaleQuestion.THOUGHT -> "Так и запиши: без срока это просто заметка на доске, напоминать не будем."
    FinaleQuestion.AI -> "В профиле — «Подключить ИИ-ассистента»: он сможет читать и дополнять заметки."
    FinaleQuestion.FIND -> "Поиск внизу находит по смыслу, а ассистент ответит по твоим заметкам."
}

/** Полноэкранная страница тура; клики под неё не проходят. */
@Composable
private fun FullPage(content: @Composable () -> Unit) {
    // The clickable with no indication and an empty handler takes every tap, so nothing under the
    // page reacts. System-bar padding comes before verticalScroll so the bars stay clear, and the
    // 24 dp padding after it belongs to the scrolled content.
    Column(
        Modifier.fillMaxSize().background(Ds.colors.background)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

/** Редактор демо-заметки: пишешь своими словами и сохраняешь. */
@Composable
private fun DemoEditor(tour: Tour) {
    // The typed text lives only in this composable's remembered state and starts empty each time
    // the editor enters composition.
    var text by remember { mutableStateOf("") }
    // «Назад» закрывает редактор, а не приложение.
    BackHandler { tour.closeDemoEditor() }
    FullPage {
        TextButtonDs("Отмена", { tour.closeDemoEditor() })
        // decorationBox draws the placeholder DemoNote.TEXT under the field only while text is
        // empty.
        BasicTextField(
            text, { text = it },
            Modifier.fillMaxWidth().height(160.dp),
            textStyle = Ds.type.body.copy(color = Ds.colors.title),
            cursorBrush = SolidColor(Ds.colors.accent),
            decorationBox = { field ->
                if (text.isEmpty()) Text(DemoNote.TEXT, color = Ds.colors.placeholder, style = Ds.type.body)
                field()
            },
        )
        Spacer(Modifier.height(8.dp))
        PrimaryButton("Сохранить", onClick = { tour.demoSaved() })
    }
}
