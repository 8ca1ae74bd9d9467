/*
 * Calendar day of a visit; year 0 means no year was given, and toEpochMillis substitutes the
 * current year.
 */
package com.dalrolix.app.data.model

data class VisitDay(val year: Int, val month: Int, val day: Int)
