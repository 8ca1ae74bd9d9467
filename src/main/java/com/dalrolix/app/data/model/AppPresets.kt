/*
 * Defines preset toggle sets and turns PresetText labels into localized strings and custom order
 * fields.
 */
package com.dalrolix.app.data.model

/**
 * Each preset passes only false overrides to PresetToggles.
 */
internal val SiteWork = PresetToggles()
internal val StudioRetail = PresetToggles(warranty = false, clientAddress = false)
internal val StudioCreative = PresetToggles(warranty = false, materials = false, clientAddress = false)
internal val HomeVisitRetail = PresetToggles(warranty = false)
internal val DeskDocs = PresetToggles(warranty = false, materials = false, clientAddress = false)
internal val DeskOffice = PresetToggles(warranty = false, materials = false)

fun PresetText.text(language: AppLanguage): String = when (language) {
    AppLanguage.RU -> ru
    AppLanguage.EN -> en
    AppLanguage.ZH -> zh
}

/**
 * Each label becomes an enabled CustomOrderField with a default id, and its localized name is cut
 * to CustomFieldNameMaxLength characters.
 */
internal fun List<PresetText>.toCustomFields(language: AppLanguage): List<CustomOrderField> = map { label ->
    CustomOrderField(name = label.text(language).take(CustomFieldNameMaxLength))
}
