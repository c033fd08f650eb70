package ru.tordevik.app.capture

import ru.tordevik.app.data.CaptureSource

/** Быстрая запись текстом; она же принимает «Поделиться» из других приложений. */
class TextCaptureActivity : QuickCaptureActivity(Mode.TEXT, CaptureSource.APP)
