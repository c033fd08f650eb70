package ru.tordevik.app.ui.note

import ru.tordevik.app.data.LineMeta

/** Копия этих метаданных, в которую перенесены `fragment` и `suggested` из [src]. */
fun LineMeta.tagged(src: LineMeta): LineMeta = copy(fragment = src.fragment, suggested = src.suggested)

// Копии списка с заменой/вставкой/удалением элемента по индексу.
internal fun <T> List<T>.replaced(i: Int, v: T) = toMutableList().also { it[i] = v }

/**
 * Index may equal size to append; replaced and removedAt throw outside 0 until size. The receiver
 * list is never modified.
 */
internal fun <T> List<T>.inserted(i: Int, v: T) = toMutableList().also { it.add(i, v) }

internal fun <T> List<T>.removedAt(i: Int) = toMutableList().also { it.removeAt(i) }
