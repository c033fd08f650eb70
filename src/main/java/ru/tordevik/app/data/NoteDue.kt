package ru.tordevik.app.data

import java.time.Instant
import java.time.ZoneId

/**
 * The explicit all-day flag of the due, read from the primary item. Never derived from
 * midnight: 00:00 is a perfectly honest time of day.
 */
val Note.dueAllDay: Boolean
    get() = dueAt != null && NoteItems.primary(items)?.let { it.allDay && it.dueAt == dueAt } == true

/**
 * Whether the due date of an open note has passed. An all-day due is overdue only once
 * its calendar day is over.
 */
fun Note.dueOverdue(now: Long = System.currentTimeMillis()): Boolean {
    val due = dueAt ?: return false
    if (done) return false
    // A timed due equal to now is not yet overdue.
    if (!dueAllDay) return due < now
    // Days are compared in the device's zone, so an all-day due turns overdue at the next local
    // midnight.
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(due).atZone(zone).toLocalDate() <
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
}
