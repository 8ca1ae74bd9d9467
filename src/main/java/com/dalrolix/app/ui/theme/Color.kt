/*
 * Colour constants for three palettes: dark, light and exclusive. Each palette has background,
 * surface, card, border and nav bar colours. Shared text and accent colours follow the dark and
 * light sets. The exclusive set defines its own accents and on-colours instead of the shared ones.
 */
package com.dalrolix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Тёмная тема
val DarkBackground    = Color(0xFF000000)   // чёрный фон
val DarkSurface       = Color(0xFF1C1C1E)
val DarkCard          = Color(0xFF2C2C2E)   // карточки
val DarkBorder        = Color(0xFF3A3A3C)
val DarkNavBar        = Color(0xCC1C1C1E)

// Светлая тема
val LightBackground   = Color(0xFFF2F2F7)   // светло-серый фон
val LightSurface      = Color(0xFFFFFFFF)   // белые поверхности
val LightCard         = Color(0xFFE8E8ED)   // карточки
val LightBorder       = Color(0xFFD1D1D6)
val LightNavBar       = Color(0xF0FFFFFF)

// Общие
val TextPrimary       = Color(0xFFFFFFFF)
val TextSecondary     = Color(0xFF8E8E93)

val AccentViolet      = Color(0xFFA78BFA)
val AccentEmerald     = Color(0xFF34D399)
val AccentCoral       = Color(0xFFFF453A)
val AccentAmber       = Color(0xFFFF9F0A)
val AccentBlue        = Color(0xFF38B6FF)

/**
 * The call-direction colours are aliases of accents, so changing AccentEmerald, AccentBlue or
 * AccentCoral also changes the matching call colour.
 */
val IncomingCallColor = AccentEmerald
val OutgoingCallColor = AccentBlue
val MissedCallColor   = AccentCoral

// Эксклюзивная тёмная тема
val ExclusiveBackground = Color(0xFF160814)   // почти чёрный фон
val ExclusiveSurface    = Color(0xFF2C1224)   // тёмные поверхности
val ExclusiveCard       = Color(0xFF401A34)   // карточки
val ExclusiveBorder     = Color(0xFF7A3A62)
val ExclusiveNavBar     = Color(0xE6261020)

// Акценты
val ExclusivePrimary    = Color(0xFFFF5CA8)   // основной акцент
val ExclusiveSecondary  = Color(0xFFE070C0)
val ExclusiveTertiary   = Color(0xFFFF9AD0)
val ExclusiveOnBackground = Color(0xFFFFF0F6) // светлый текст
val ExclusiveOnVariant    = Color(0xFFD4A0BC)
