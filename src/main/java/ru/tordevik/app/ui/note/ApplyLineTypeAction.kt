package ru.tordevik.app.ui.note

import ru.tordevik.app.data.LineType

/** Применение выбранного типа строки через [RichEditorState.applyType]. */
internal class ApplyLineTypeAction(
    private val editor: RichEditorState,
) : (LineType) -> Unit {
    /**
     * The type is applied by the editor itself.
     */
    override fun invoke(lineType: LineType): Unit = editor.applyType(lineType)
}
