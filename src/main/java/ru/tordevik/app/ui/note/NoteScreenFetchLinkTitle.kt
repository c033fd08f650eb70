package ru.tordevik.app.ui.note

import ru.tordevik.app.data.LinkTitles

/**
 * Подтягивает название страницы для ссылки и записывает его в редактор; если название не
 * получено, ничего не меняет.
 */
internal suspend fun fetchLinkTitle(url: String, editor: RichEditorState) {
    // A null result leaves the editor untouched. The title is keyed by url.
    LinkTitles.fetch(url)?.let { editor.setLinkTitle(url, it) }
}
