package ru.tordevik.app.data

/**
 * Состояние синхронизации заметки: [LOCAL], [PENDING], [SENT], [FAILED].
 */
enum class SyncStatus { LOCAL, PENDING, SENT, FAILED }
