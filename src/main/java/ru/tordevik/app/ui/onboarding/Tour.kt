package ru.tordevik.app.ui.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.ui.profile.CaptureWay

/**
 * Онбординг — движок тура: хранит шаг, состояние демо-заметки и границы
 * подсвечиваемых элементов. Прогресс сохраняется в SharedPreferences.
 *
 * [TourStep.QUEST] ждёт, пока пользователь создаст свою первую заметку.
 */
class Tour(private val context: Context, private val canSkip: (TourStep) -> Boolean) {

    private val sp: SharedPreferences = context.getSharedPreferences("tour", Context.MODE_PRIVATE)

    /**
     * Declared after sp because restore() reads it while the object is being built.
     */
    var step: TourStep by mutableStateOf(restore())
        private set

    var demoStage: DemoStage by mutableStateOf(DemoStage.NONE)
        private set
    /** Когда сохранена демо-заметка. */
    var demoSavedAt: Long = 0L
        private set

    /** Выбор напоминаний в онбординге; null — ещё не спрашивали. */
    var alarmChosen: Boolean? by mutableStateOf(
        if (sp.getBoolean("remind_asked", false)) sp.getBoolean("alarm", false) else null,
    )
        private set

    /** Выбранный способ захвата заметок. */
    var questWay: CaptureWay? by mutableStateOf(
        sp.getString("quest_way", null)?.let { n -> CaptureWay.entries.firstOrNull { it.name == n } },
    )
        private set
    private var wayActed = sp.getBoolean("way_acted", false)   // выбор сделан действием, а не просмотром

    /** Вопрос, открытый на финале, иначе null. */
    var finaleOpen: FinaleQuestion? by mutableStateOf(
        sp.getString("finale_open", null)?.let { n -> FinaleQuestion.entries.firstOrNull { it.name == n } },
    )
        private set
    /** Вопросы, которые пользователь уже открывал на финале. */
    var finaleRead: Set<FinaleQuestion> by mutableStateOf(
        (sp.getStringSet("finale_read", emptySet()) ?: emptySet())
            .mapNotNull { n -> FinaleQuestion.entries.firstOrNull { it.name == n } }.toSet(),
    )
        private set
    /** С каким результатом пройден квест (по умолчанию "done"). */
    private var finaleResult: String = sp.getString("finale_result", "done") ?: "done"

    /** Фаза анимации разбора на шаге PARSED; сбрасывается при входе в шаг. */
    var parsedPhase by mutableIntStateOf(0)

    /** Отказ в разрешении на уведомления; сбрасывается при входе в NOTIFY. */
    var notifyDenied by mutableStateOf(false)

    /** С какого момента считаем "свою заметку". */
    private var questSince = sp.getLong("quest_since", 0L)
    /**
     * A negative stored id means "no quest note"; save() writes -1 for null.
     */
    var questNoteId: Long? by mutableStateOf(sp.getLong("quest_note", -1L).let { if (it < 0L) null else it })
        private set

    /** Границы подсвечиваемых элементов в координатах корня. */
    val targets = mutableStateMapOf<TourTarget, Rect>()

    /**
     * Only RAW and PARSED produce a note, so NONE and EDITING give null.
     */
    val demo: Note?
        get() = when (demoStage) {
            DemoStage.RAW -> DemoNote.raw(demoSavedAt)
            DemoStage.PARSED -> DemoNote.parsed(demoSavedAt)
            else -> null
        }

    /** Квест завершён с результатом "done". */
    val questCompleted: Boolean get() = finaleResult == "done"

    /** Тур ещё идёт. */
    val active: Boolean get() = step != TourStep.DONE

    /** Отмечена ли заметка туром: показанная демо-заметка (id -7) или заметка квеста. */
    fun marks(noteId: Long): Boolean =
        noteId == DemoNote.ID && demo != null || noteId == questNoteId

    /**
     * The onboarded flag overrides any saved step, so the tour stays DONE even if "step" holds an
     * earlier value.
     */
    private fun restore(): TourStep {
        if (Prefs.hasOnboarded(context)) return TourStep.DONE
        val saved = sp.getString("step", null)
            ?.let { n -> TourStep.entries.firstOrNull { it.name == n } } ?: return TourStep.HOOK
        // Демо-заметка не сохраняется, поэтому PARSED восстанавливаем как DEMO.
        return if (saved == TourStep.PARSED) TourStep.DEMO else saved
    }

    /**
     * State is reset before save() so the stored values match the step being entered.
     */
    private fun go(s: TourStep) {
        step = s
        when (s) {
            // Анимация разбора стартует с нуля.
            TourStep.PARSED -> parsedPhase = 0
            TourStep.NOTIFY -> notifyDenied = false
            // Квест начинается без демо; отсчёт "своей заметки" фиксируется при первом входе.
            TourStep.QUEST -> {
                demoStage = DemoStage.NONE
                // Set only on the first entry, so reopening the app keeps the original floor;
                // restart() clears it back to 0.
                if (questSince == 0L) questSince = System.currentTimeMillis()
            }
            TourStep.FINALE -> demoStage = DemoStage.NONE
            else -> {}
        }
        // demoStage, demoSavedAt, parsedPhase and notifyDenied are not in save(), so they come
        // back at their defaults after a relaunch.
        save()
        // DONE gets no step event because finish() sends its own.
        if (s != TourStep.DONE) Analytics.track("onboarding_step", "step" to s.ordinal, "name" to s.analytics)
    }

    private fun save() {
        sp.edit()
            .putString("step", step.name)
            .putLong("quest_since", questSince)
            .putLong("quest_note", questNoteId ?: -1L)
            .putString("quest_way", questWay?.name)
            .putBoolean("way_acted", wayActed)
            .putString("finale_open", finaleOpen?.name)
            .putStringSet("finale_read", finaleRead.map { it.name }.toSet())
            .putString("finale_result", finaleResult)
            .putBoolean("remind_asked", alarmChosen != null)
            .putBoolean("alarm", alarmChosen == true)
            .apply()
    }

    /** К следующему шагу основного потока, пропуская те, что отсекает [canSkip]; за последним — finish. */
    fun next() {
        // Needed because DONE is not in MAIN: indexOf gives -1 and the tour would restart at HOOK.
        if (step == TourStep.DONE) return
        // For example, from CAPTURE, if canSkip(NOTIFY) is true and canSkip(SIGN_IN) is false, the
        // tour lands on SIGN_IN.
        var i = MAIN.indexOf(step) + 1
        // If every remaining step is skipped, FINALE included, i reaches MAIN.size and the tour
        // finishes as "done".
        while (i < MAIN.size && canSkip(MAIN[i])) i++
        if (i >= MAIN.size) finish("done") else go(MAIN[i])
    }

    /** Открыть редактор демо — только на DEMO и только если демо ещё не начато (NONE). */
    fun openDemoEditor() { if (step == TourStep.DEMO && demoStage == DemoStage.NONE) demoStage = DemoStage.EDITING }
    /** Закрыть редактор демо без сохранения, если он открыт. */
    fun closeDemoEditor() { if (demoStage == DemoStage.EDITING) demoStage = DemoStage.NONE }
    /** Демо сохранено: запоминаем время, стадия RAW. */
    fun demoSaved() { demoSavedAt = System.currentTimeMillis(); demoStage = DemoStage.RAW }
    /** Показываем разобранную демо-заметку и переходим к PARSED. Только из RAW на шаге DEMO. */
    fun revealDemo() {
        // Ignores repeated calls, so go(PARSED) and its analytics happen once per demo.
        if (step != TourStep.DEMO || demoStage != DemoStage.RAW) return
        demoStage = DemoStage.PARSED
        go(TourStep.PARSED)
    }

    /** Выбор способа захвата. Выбор с acted=true не перезаписывается выбором без действия. */
    fun chooseWay(way: CaptureWay, acted: Boolean) {
        if (!acted && wayActed) return            // без действия не затираем выбранное действием
        questWay = way
        // Once true, it stays true until restart().
        wayActed = wayActed || acted
        save()
    }

    /** Ответ на вопрос о напоминаниях. */
    fun chooseAlarm(alarm: Boolean) {
        alarmChosen = alarm
        save()
    }

    /** Квест пройден с результатом [result] — переходим к финалу. */
    fun questDone(result: String) {
        // Outside QUEST the result is dropped, so finaleResult stays as it was.
        if (step != TourStep.QUEST) return
        finaleResult = result
        go(TourStep.FINALE)
    }

    /** Открыть (или закрыть, null) вопрос на финале; первое открытие уходит в аналитику. */
    fun openQuestion(q: FinaleQuestion?) {
        finaleOpen = q
        // finaleRead is saved, so each question is tracked once even across relaunches.
        if (q != null && q !in finaleRead) {
            finaleRead = finaleRead + q
            Analytics.track("onboarding_question_open", "name" to q.analytics)
        }
        save()
    }

    fun finishFinale() {
        // Uses the result stored by questDone(), or "done" if the quest never reported one.
        finish(finaleResult)
    }

    /** Привязать найденную заметку к квесту. */
    fun questNoteFound(id: Long) { questNoteId = id; save() }

    /**
     * Самая свежая непустая заметка, созданная с начала квеста.
     * null вне QUEST или если заметка квеста уже найдена.
     */
    fun findQuestNote(): Note? {
        if (step != TourStep.QUEST) return null
        if (questNoteId != null) return null                      // уже зафиксирована
        // The bound is inclusive, and a note with a blank body still counts if it has audio.
        val floor = questSince
        return NotesStore.notes.filter { it.createdAt >= floor && (it.body.isNotBlank() || it.audioPath != null) }
            .maxByOrNull { it.createdAt }
    }

    /** Завершить тур; [result] уходит в аналитику. */
    fun finish(result: String) {
        // Runs before go(DONE), so "step" reports the step the tour finished from.
        Analytics.track("onboarding_finish", "result" to result, "step" to step.analytics)
        // Set before go(DONE), so after a relaunch restore() returns DONE.
        Prefs.setOnboarded(context)
        Prefs.setOnboardedAt(context, System.currentTimeMillis())
        demoStage = DemoStage.NONE
        go(TourStep.DONE)
    }

    /** Пройти тур заново: сбрасываем прогресс и начинаем с HOOK. */
    fun restart() {
        // Without this, restore() would ignore the saved HOOK on the next launch.
        Prefs.setOnboarded(context, false)
        demoStage = DemoStage.NONE
        alarmChosen = null
        questSince = 0L
        questNoteId = null
        questWay = null; wayActed = false
        finaleOpen = null; finaleRead = emptySet(); finaleResult = "done"
        // go() persists every field reset above; parsedPhase and notifyDenied are reset when their
        // steps are entered.
        go(TourStep.HOOK)
    }
}

/** Время разбора демо-заметки, мс. */
const val DEMO_PARSE_MS = 2500L

/** Основной поток тура. */
private val MAIN = listOf(
    TourStep.HOOK,
    TourStep.DEMO, TourStep.PARSED, TourStep.CAPTURE, TourStep.NOTIFY, TourStep.SIGN_IN, TourStep.QUEST, TourStep.FINALE,
)

/** Шаги с полноэкранной карточкой. */
val FULLSCREEN = setOf(
    TourStep.HOOK, TourStep.NOTIFY, TourStep.SIGN_IN,
)

/**
 * Текущий тур. По умолчанию null: экран без провайдера тур не рисует.
 */
val LocalTour = androidx.compose.runtime.staticCompositionLocalOf<Tour?> { null }

/**
 * No-op, если tour == null или тур не идёт.
 * DisposableEffect удаляет границы таргета, когда элемент уходит из композиции.
 */
fun Modifier.tourTarget(tour: Tour?, target: TourTarget): Modifier =
    if (tour == null || !tour.active) this else
        composed {
            // Keyed on target, so a new target drops the bounds of the previous one.
            DisposableEffect(target) {
                onDispose { tour.targets.remove(target) }   // элемент ушёл — убираем его устаревшие границы
            }
            // Bounds are in root coordinates and are rewritten on every layout pass.
            onGloballyPositioned { tour.targets[target] = it.boundsInRoot() }
        }
