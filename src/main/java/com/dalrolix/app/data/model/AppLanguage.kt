/*
 * Maps a locale tag to one of three app languages by prefix, falling back to English for anything
 * else.
 */
package com.dalrolix.app.data.model

enum class AppLanguage {
    RU,
    EN,
    ZH;

    companion object {
        fun fromLocaleTag(tag: String): AppLanguage {
            // "zh_CN" becomes "zh-cn", which gives ZH.
            val normalized = tag.trim().lowercase().replace('_', '-')
            return when {
                normalized.startsWith("zh") -> ZH
                normalized.startsWith("en") -> EN
                normalized.startsWith("ru") -> RU
                else -> EN
            }
        }
    }
}
