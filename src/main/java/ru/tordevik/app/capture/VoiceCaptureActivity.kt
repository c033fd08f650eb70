package ru.tordevik.app.capture

import ru.tordevik.app.data.CaptureSource

/** Быстрая запись голосом: запись начинается сразу при открытии. */
class VoiceCaptureActivity : QuickCaptureActivity(Mode.VOICE, CaptureSource.APP)
