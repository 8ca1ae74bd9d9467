package com.dalrolix.app.data.util

/** Bezbedan enum lookup po imenu; vraća [default] ako ime nije poznato. */
inline fun <reified T : Enum<T>> enumValueOr(name: String, default: T): T =
    runCatching { enumValueOf<T>(name) }.getOrDefault(default)
