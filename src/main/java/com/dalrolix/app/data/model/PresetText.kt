/*
 * Holds one preset text as three separate strings: ru, en and zh.
 */
package com.dalrolix.app.data.model

data class PresetText(val ru: String, val en: String, val zh: String)
