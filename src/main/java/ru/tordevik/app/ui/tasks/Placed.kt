package ru.tordevik.app.ui.tasks

import ru.tordevik.app.data.AgendaItem

/** Позиция блока в сетке дня. */
class Placed(val item: AgendaItem, val top: Int, val bottom: Int) {
    /**
     * Zero-based column index out of lanes; the defaults give one full-width column.
     */
    var lane = 0
    var lanes = 1
}
