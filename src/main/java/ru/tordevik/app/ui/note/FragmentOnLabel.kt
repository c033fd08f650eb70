package ru.tordevik.app.ui.note

/** Передаёт выбор метки в [FragmentController.onLabel]. */
internal class FragmentOnLabel(
    private val fragments: FragmentController,
) : (Long) -> Unit {
    /**
     * The label id is passed through unchanged.
     */
    override fun invoke(id: Long): Unit = fragments.onLabel(id)
}
