package com.dalrolix.app.ui.screens

/**
 * Only two values exist, so an exhaustive when needs exactly two branches.
 */
private enum class ContactsFilter {
    CLIENTS, CALLS
}
