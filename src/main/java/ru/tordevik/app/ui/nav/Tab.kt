package ru.tordevik.app.ui.nav

import ru.tordevik.app.R

/** The two top-level roots, each with its own back stack. */
enum class Tab(val label: String, val icon: Int, val selectedIcon: Int) {
    /**
     * NOTES is where back from another tab's root lands.
     */
    NOTES("Доска", R.drawable.ic_m_grid_view, R.drawable.ic_m_grid_view_filled),
    TASKS("Дела", R.drawable.ic_m_task_alt, R.drawable.ic_m_check_circle),
}
