package ru.tordevik.app.ui.onboarding

/** Состояние разрешения на микрофон. */
enum class MicState { NOT_ASKED, GRANTED, DENIED_CAN_ASK, DENIED_FOREVER }
