/*
 * Serializable client-editor arguments; clientId, initialName and initialPhone each default to an
 * empty string.
 */
package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class ClientEditorRoute(val clientId: String = "", val initialName: String = "", val initialPhone: String = "")
