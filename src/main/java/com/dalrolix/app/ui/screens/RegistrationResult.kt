/*
 * Pairs a user profile with an app preset as one registration outcome.
 */
package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.UserProfile

data class RegistrationResult(val profile: UserProfile, val preset: AppPreset)
