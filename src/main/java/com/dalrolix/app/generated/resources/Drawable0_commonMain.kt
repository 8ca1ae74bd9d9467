/*
 * Maps each of 21 drawable names to a lazily built DrawableResource on Res.drawable, and offers
 * one function that copies all of them into a caller's map keyed by bare name. Every resource has
 * an identifier of "drawable:" plus its name, and exactly one ResourceItem with an empty qualifier
 * set that points at a PNG below the MD prefix. Nothing is built until a property is first read,
 * either directly or through the collector, which reads all 21 at once.
 */
@file:OptIn(InternalResourceApi::class)

package com.dalrolix.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root prefix joined before every file path in this file. It is the same literal that
 * Res.readBytes and Res.getUri prepend, so a path such as "drawable/avatar_01.png" names the same
 * location in both places.
 */
private const val MD: String = "composeResources/com.dalrolix.app.generated.resources/"

/**
 * Example: reading this property builds an id of "drawable:achievement_clients_25" and a single
 * item whose path is MD + "drawable/achievement_clients_25.png". The lazy delegate then returns
 * that same instance on every later read.
 */
public val Res.drawable.achievement_clients_25: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_clients_25", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_clients_25.png", -1, -1))) }

/**
 * Declarations follow plain string order of their names, which is why "achievement_clients_5"
 * comes after "achievement_clients_25" rather than before it.
 */
public val Res.drawable.achievement_clients_5: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_clients_5", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_clients_5.png", -1, -1))) }

public val Res.drawable.achievement_clients_50: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_clients_50", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_clients_50.png", -1, -1))) }

public val Res.drawable.achievement_first: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_first", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_first.png", -1, -1))) }

public val Res.drawable.achievement_orders_10: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_orders_10", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_orders_10.png", -1, -1))) }

public val Res.drawable.achievement_orders_100: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_orders_100", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_orders_100.png", -1, -1))) }

public val Res.drawable.achievement_orders_50: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_orders_50", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_orders_50.png", -1, -1))) }

public val Res.drawable.achievement_streak_30: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_streak_30", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_streak_30.png", -1, -1))) }

public val Res.drawable.achievement_streak_7: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_streak_7", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_streak_7.png", -1, -1))) }

public val Res.drawable.achievement_verified: DrawableResource by lazy { DrawableResource("drawable:" + "achievement_verified", setOf(ResourceItem(setOf(), "${MD}drawable/achievement_verified.png", -1, -1))) }

public val Res.drawable.action_cash_movement: DrawableResource by lazy { DrawableResource("drawable:" + "action_cash_movement", setOf(ResourceItem(setOf(), "${MD}drawable/action_cash_movement.png", -1, -1))) }

public val Res.drawable.action_new_client: DrawableResource by lazy { DrawableResource("drawable:" + "action_new_client", setOf(ResourceItem(setOf(), "${MD}drawable/action_new_client.png", -1, -1))) }

public val Res.drawable.action_new_order: DrawableResource by lazy { DrawableResource("drawable:" + "action_new_order", setOf(ResourceItem(setOf(), "${MD}drawable/action_new_order.png", -1, -1))) }

/**
 * Avatar names keep their zero padding in both the identifier and the file name, so "avatar_01"
 * must stay written that way everywhere it appears.
 */
public val Res.drawable.avatar_01: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_01", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_01.png", -1, -1))) }

public val Res.drawable.avatar_02: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_02", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_02.png", -1, -1))) }

public val Res.drawable.avatar_03: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_03", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_03.png", -1, -1))) }

public val Res.drawable.avatar_04: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_04", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_04.png", -1, -1))) }

public val Res.drawable.avatar_05: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_05", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_05.png", -1, -1))) }

public val Res.drawable.avatar_06: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_06", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_06.png", -1, -1))) }

public val Res.drawable.avatar_07: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_07", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_07.png", -1, -1))) }

public val Res.drawable.avatar_08: DrawableResource by lazy { DrawableResource("drawable:" + "avatar_08", setOf(ResourceItem(setOf(), "${MD}drawable/avatar_08.png", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("achievement_clients_25", Res.drawable.achievement_clients_25)
  map.put("achievement_clients_5", Res.drawable.achievement_clients_5)
  map.put("achievement_clients_50", Res.drawable.achievement_clients_50)
  map.put("achievement_first", Res.drawable.achievement_first)
  map.put("achievement_orders_10", Res.drawable.achievement_orders_10)
  map.put("achievement_orders_100", Res.drawable.achievement_orders_100)
  map.put("achievement_orders_50", Res.drawable.achievement_orders_50)
  map.put("achievement_streak_30", Res.drawable.achievement_streak_30)
  map.put("achievement_streak_7", Res.drawable.achievement_streak_7)
  map.put("achievement_verified", Res.drawable.achievement_verified)
  map.put("action_cash_movement", Res.drawable.action_cash_movement)
  map.put("action_new_client", Res.drawable.action_new_client)
  map.put("action_new_order", Res.drawable.action_new_order)
  map.put("avatar_01", Res.drawable.avatar_01)
  map.put("avatar_02", Res.drawable.avatar_02)
  map.put("avatar_03", Res.drawable.avatar_03)
  map.put("avatar_04", Res.drawable.avatar_04)
  map.put("avatar_05", Res.drawable.avatar_05)
  map.put("avatar_06", Res.drawable.avatar_06)
  map.put("avatar_07", Res.drawable.avatar_07)
  map.put("avatar_08", Res.drawable.avatar_08)
}
