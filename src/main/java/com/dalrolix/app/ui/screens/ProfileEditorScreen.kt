package com.dalrolix.app.ui.screens

private const val MaxBioLength = 52
private const val MaxNameLength = 13
private const val PhoneChangeCodeLength = 6
private const val PhoneChangeResendSeconds = 30
