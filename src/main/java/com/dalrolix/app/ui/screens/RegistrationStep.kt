/*
 * Orders the registration steps from welcome through phone, code, name and avatar to preset.
 */
package com.dalrolix.app.ui.screens

internal enum class RegistrationStep { Welcome, Phone, Code, Name, Avatar, Preset }
