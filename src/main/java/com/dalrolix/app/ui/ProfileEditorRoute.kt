package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

// Type-safe route object
@Serializable data object ProfileEditorRoute
