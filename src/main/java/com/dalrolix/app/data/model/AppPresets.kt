package com.dalrolix.app.data.model

/**
 * SiteWork uses all PresetToggles defaults; the others override only the named toggles.
 */
internal val SiteWork = PresetToggles()
internal val StudioRetail = PresetToggles(equipmentModel = false, prepayment = false)
internal val StudioCreative = PresetToggles(equipmentModel = false, deadline = false, prepayment = false)
internal val HomeVisitRetail = PresetToggles(equipmentModel = false)
internal val DeskDocs = PresetToggles(equipmentModel = false, deadline = false, prepayment = false)
internal val DeskOffice = PresetToggles(equipmentModel = false, deadline = false)

fun PresetText.text(language: AppLanguage): String = when (language) {
    AppLanguage.RU -> ru
    AppLanguage.EN -> en
    AppLanguage.ZH -> zh
}

/**
 * Names keep at most 20 characters of the chosen language's text.
 */
internal fun List<PresetText>.toCustomFields(language: AppLanguage): List<CustomOrderField> = map { label ->
    CustomOrderField(name = label.text(language).take(20))
}
