package ru.tordevik.app.ui.tasks

/** Режим экрана «Дела» — общий для хоста и представлений. */
enum class TasksView(val label: String) { LIST("Список"), WEEK("Неделя"), MONTH("Месяц") }
