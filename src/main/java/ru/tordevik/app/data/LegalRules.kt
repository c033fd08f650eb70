package ru.tordevik.app.data

/** Правило: документ принят, только если сохранённая версия совпадает
 *  с актуальной. */
object LegalRules {
    /** required: документ → актуальная версия; stored: document → принятая версия. */
    fun accepted(required: Map<String, String>, stored: (String) -> String?): Boolean =
        required.all { (doc, ver) -> stored(doc) == ver }
}
