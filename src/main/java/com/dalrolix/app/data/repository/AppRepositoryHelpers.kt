/*
 * Builds changed copies instead of mutating inputs: mergeDuplicateClient fills blank incoming
 * fields from an existing client, and the list helpers return fresh lists with one item swapped in
 * or moved to the front.
 */
package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client

/**
 * Incoming values win unless blank or empty, so an incoming phone of "" keeps the duplicate's
 * phone; id and all other fields come from duplicate.
 */
fun mergeDuplicateClient(duplicate: Client, incoming: Client): Client = duplicate.copy(
    name = incoming.name.ifBlank { duplicate.name },
    phone = incoming.phone.ifBlank { duplicate.phone },
    address = incoming.address.ifBlank { duplicate.address },
    notes = incoming.notes.ifBlank { duplicate.notes },
    extraFields = incoming.extraFields.ifEmpty { duplicate.extraFields }
)

// Pomocne funkcije koje vracaju novu listu umesto menjanja postojece.

internal fun <T> List<T>.replacedAt(index: Int, item: T): List<T> {
    // An out-of-range index returns this same list, not a copy.
    if (index !in indices) return this
    val next = ArrayList<T>(size)
    indices.forEach { i -> next.add(if (i == index) item else this[i]) }
    return next
}

// Stavlja [item] na pocetak i izbacuje postojece stavke sa istim id-jem.
internal inline fun <T> List<T>.prependUniqueById(item: T, sameId: (T) -> Boolean): List<T> {
    val next = ArrayList<T>(size + 1)
    next.add(item)
    // Every match is dropped, so several entries with the id collapse into the single new head.
    for (element in this) if (!sameId(element)) next.add(element)
    return next
}

internal inline fun <T> List<T>.replaceById(item: T, predicate: (T) -> Boolean): List<T> {
    val index = indexOfFirst(predicate)
    // Only the first match is replaced; with no match the original list comes back unchanged.
    return if (index >= 0) replacedAt(index, item) else this
}
