/*
 * Serializable singleton object with no fields, so it carries no arguments.
 */
package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data object ExpensesRoute
