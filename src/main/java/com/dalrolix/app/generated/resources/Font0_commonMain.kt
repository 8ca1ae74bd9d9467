/*
 * Declares two lazily built FontResource properties on Res.font, each a single unqualified item
 * pointing at a TTF file below MD. A companion function copies both into a caller's map keyed by
 * bare name.
 */
@file:OptIn(InternalResourceApi::class)

package com.dalrolix.app.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.dalrolix.app.generated.resources/"

public val Res.font.unbounded_title: FontResource by lazy { FontResource("font:" + "unbounded_title", setOf(ResourceItem(setOf(), "${MD}font/unbounded_title.ttf", -1, -1))) }

public val Res.font.welcome_display: FontResource by lazy { FontResource("font:" + "welcome_display", setOf(ResourceItem(setOf(), "${MD}font/welcome_display.ttf", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each read forces that font's lazy value, so both resources exist once this function returns.
  map.put("unbounded_title", Res.font.unbounded_title)
  map.put("welcome_display", Res.font.welcome_display)
}
