/*
 * Keeps JSON object fields in an insertion-ordered map, filled by put or by parsing text whose
 * root is an object. The opt getters read values back leniently, converting between numbers,
 * strings and booleans and falling back to a default. Parsed values go through unwrap, and
 * toString encodes through wrap and the shared jsonParser.
 */
package com.dalrolix.app.data.util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

/**
 * KMP zamena za deo `org.json.JSONObject`: `put`, `opt*`, `optJSONArray`, `toString`, i
 * konstruktor `(string)` za parsiranje JSON teksta. Unutrašnje čuvanje je `LinkedHashMap`,
 * pa se redosled ključeva čuva.
 */
class JSONObject {
    private val map: LinkedHashMap<String, Any?> = linkedMapOf()

    constructor()

    /** Parsira JSON objekat; ako koren nije objekat, ostaje prazan. */
    constructor(json: String) {
        val element = jsonParser.parseToJsonElement(json)
        if (element is JsonObject) {
            // A root that isn't an object, such as an array, leaves the map empty; malformed text
            // still throws from the parser.
            for ((key, value) in element) map[key] = unwrap(value)
        }
    }

    fun put(key: String, value: Any?): JSONObject {
        map[key] = value
        return this
    }

    fun optString(key: String, default: String = ""): String {
        // A missing key and a stored null both give default, because the elvis catches either.
        val v = map[key] ?: return default
        return when (v) {
            is String -> v
            is Number, is Boolean -> v.toString()
            else -> default
        }
    }

    fun optInt(key: String, default: Int = 0): Int {
        val v = map[key] ?: return default
        // Numbers truncate toward zero, so 3.9 gives 3, but the string "3.9" fails toIntOrNull and
        // gives default.
        return when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: default
            else -> default
        }
    }

    fun optLong(key: String, default: Long = 0L): Long {
        val v = map[key] ?: return default
        return when (v) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull() ?: default
            else -> default
        }
    }

    fun optDouble(key: String, default: Double = 0.0): Double {
        val v = map[key] ?: return default
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: default
            else -> default
        }
    }

    fun optBoolean(key: String, default: Boolean = false): Boolean {
        val v = map[key] ?: return default
        // Any string except "true" in any case reads as false rather than default; a number counts
        // as true only when its Int value isn't 0, so 0.5 gives false.
        return when (v) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            is Number -> v.toInt() != 0
            else -> default
        }
    }

    /**
     * A value of any other type, including a JSONObject, gives null.
     */
    fun optJSONArray(key: String): JSONArray? = map[key] as? JSONArray

    /** Interni pogled na polja. */
    internal fun snapshot(): Map<String, Any?> = map

    override fun toString(): String = jsonParser.encodeToString(JsonElement.serializer(), wrap(this))
}
