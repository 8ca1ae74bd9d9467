/*
 * Res holds empty nested objects that serve only as receivers for resource extension properties.
 * It also provides two functions that resolve a relative path under one fixed root.
 */
@file:OptIn(InternalResourceApi::class)

package com.dalrolix.app.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object font

  public object plurals

  public object string

  public object array

  /**
   * Both functions prepend the same root the MD constants use, so callers pass paths relative to
   * it, such as "font/welcome_display.ttf".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.dalrolix.app.generated.resources/" + path)

  public fun getUri(path: String): String = getResourceUri("composeResources/com.dalrolix.app.generated.resources/" + path)
}
