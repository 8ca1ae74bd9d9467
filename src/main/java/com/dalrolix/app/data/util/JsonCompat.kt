package com.dalrolix.app.data.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Lenient JSON parser shared by persistence readers. */
internal val jsonParser: Json = Json {
    // Lenient mode accepts input that strict JSON rejects, and unknown keys are skipped instead of
    // failing the read.
    isLenient = true
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Unwrap a parsed [JsonElement] into a plain `Any?` tree
 * (`JSONObject` / `JSONArray` / primitives / null).
 */
internal fun unwrap(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        // Checked first, so quoted "true" or "12" stay strings and are not turned into Boolean or
        // Long.
        element.isString -> element.content
        element.booleanOrNull != null -> element.booleanOrNull
        element.longOrNull != null -> {
            // Preserve numeric shape: an integer literal stays a Long,
            // a fractional literal stays a Double.
            if (element.content.contains('.')) element.doubleOrNull ?: element.longOrNull
            else element.longOrNull
        }
        // Literals that are not whole Longs land here as Double, e.g. 1.5, 1e3, or
        // 99999999999999999999.
        element.doubleOrNull != null -> element.doubleOrNull
        else -> element.content // keep raw lexical form
    }
    is JsonObject -> JSONObject().apply {
        for ((k, v) in element) put(k, unwrap(v))
    }
    is JsonArray -> JSONArray().apply {
        for (item in element) put(unwrap(item))
    }
}

/** Reverse of [unwrap]: lift a plain Any? tree back into a kotlinx JsonElement. */
internal fun wrap(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JSONObject -> buildJsonObject {
        for ((k, v) in value.snapshot()) put(k, wrap(v))
    }
    is JSONArray -> buildJsonArray {
        for (item in value.snapshot()) add(wrap(item))
    }
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Int, is Long, is Float, is Double -> JsonPrimitive(value as Number)
    // Any other Number is widened to Double.
    is Number -> JsonPrimitive(value.toDouble())
    else -> JsonPrimitive(value.toString())
}
