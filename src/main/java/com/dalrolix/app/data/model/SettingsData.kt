/*
 * Defines one top-level compile-time constant, CustomFieldNameMaxLength, set to 20.
 */
package com.dalrolix.app.data.model

const val CustomFieldNameMaxLength = 20
