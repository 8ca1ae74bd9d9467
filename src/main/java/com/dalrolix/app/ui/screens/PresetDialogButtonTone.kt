/*
 * Names two tones, primary and quiet, for preset dialog buttons.
 */
package com.dalrolix.app.ui.screens

internal enum class PresetDialogButtonTone { Primary, Quiet }
