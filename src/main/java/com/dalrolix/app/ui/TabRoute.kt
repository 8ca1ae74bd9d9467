package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

// ─── Routes ───────────────────────────────────────────────
@Serializable
data class TabRoute(val tab: String = "PROFILE")
