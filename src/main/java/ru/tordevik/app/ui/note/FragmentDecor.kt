package ru.tordevik.app.ui.note

/**
 * Equality covers all five fields, including full labels, so layoutKey must ignore label
 * durations.
 */
data class FragmentDecor(
    val labels: Map<Long, LabelInfo> = emptyMap(),
    val pending: List<PendingBlock> = emptyList(),
    val selected: Long? = null,
    val settle: Map<Long, Float> = emptyMap(),
    val muted: Long? = null,
) {
    /** Ключ раскладки: всё оформление, но из `labels` учитывается только
     * признак `quiet` каждого лейбла.
     */
    internal val layoutKey: List<Any?>
        get() = listOf(labels.mapValues { it.value.quiet }, pending, selected, settle, muted)
}
