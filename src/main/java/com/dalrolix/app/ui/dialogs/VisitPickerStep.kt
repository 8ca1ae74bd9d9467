package com.dalrolix.app.ui.dialogs

/**
 * Public, unlike the file-private types beside it, so usable from other files.
 */
enum class VisitPickerStep { Date, Time }
