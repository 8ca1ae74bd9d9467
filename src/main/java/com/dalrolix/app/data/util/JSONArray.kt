package com.dalrolix.app.data.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * KMP zamena za deo `org.json.JSONArray` (`put`, `length`, `getJSONObject`, `optJSONObject`,
 * `toString`), nad jednostavnom listom vrednosti.
 */
class JSONArray {
    private val items: MutableList<Any?> = mutableListOf()

    constructor()

    /** Parsira JSON niz; ako koren nije niz, ostaje prazan. */
    constructor(json: String) {
        val element = jsonParser.parseToJsonElement(json)
        if (element is JsonArray) {
            // A root that is not an array leaves this empty, but malformed text still throws from
            // the parser.
            for (entry in element) items += unwrap(entry)
        }
    }

    fun length(): Int = items.size

    fun put(value: Any?): JSONArray {
        items += value
        return this
    }

    /**
     * Throws if index is out of range or the item is not a JSONObject. optJSONObject returns null
     * instead.
     */
    fun getJSONObject(index: Int): JSONObject = items[index] as JSONObject

    fun optJSONObject(index: Int): JSONObject? = items.getOrNull(index) as? JSONObject

    /** Interni pogled na stavke. */
    internal fun snapshot(): List<Any?> = items

    override fun toString(): String = jsonParser.encodeToString(JsonElement.serializer(), wrap(this))
}
