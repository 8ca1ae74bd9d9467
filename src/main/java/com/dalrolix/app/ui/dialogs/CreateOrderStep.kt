package com.dalrolix.app.ui.dialogs

/**
 * File-private, so only code in this same file can use these steps.
 */
private enum class CreateOrderStep { Main, Visit, Details }
