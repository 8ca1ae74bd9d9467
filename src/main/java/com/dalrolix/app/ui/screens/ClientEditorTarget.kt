/*
 * Carries an optional existing client plus starting name and phone text.
 */
package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.Client

data class ClientEditorTarget(
    val client: Client? = null,
    val initialName: String = "",
    val initialPhone: String = ""
)
