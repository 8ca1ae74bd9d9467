package com.dalrolix.app.db.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dalrolix.app.db.AppDatabase
import com.dalrolix.app.db.AppDatabaseQueries
import kotlin.reflect.KClass

internal val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AppDatabaseImpl.Schema

internal fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase =
    AppDatabaseImpl(driver)

private class AppDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AppDatabase {
  override val appDatabaseQueries: AppDatabaseQueries = AppDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE client (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  phone TEXT NOT NULL,
          |  address TEXT NOT NULL,
          |  equipment_model TEXT NOT NULL,
          |  notes TEXT NOT NULL,
          |  extra_fields TEXT NOT NULL,
          |  created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE "order" (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  client_id TEXT,
          |  client_name TEXT NOT NULL,
          |  client_phone TEXT NOT NULL,
          |  address TEXT NOT NULL,
          |  equipment_model TEXT NOT NULL,
          |  title TEXT NOT NULL,
          |  description TEXT NOT NULL,
          |  scheduled_date TEXT NOT NULL,
          |  scheduled_time TEXT NOT NULL,
          |  status TEXT NOT NULL,
          |  items TEXT NOT NULL,
          |  labor_fee INTEGER NOT NULL,
          |  reminder_frequency INTEGER NOT NULL,
          |  warranty TEXT NOT NULL,
          |  extra_fields TEXT NOT NULL,
          |  attachments TEXT NOT NULL,
          |  amount_paid INTEGER NOT NULL,
          |  created_at INTEGER NOT NULL,
          |  completed_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE expense (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  amount INTEGER NOT NULL,
          |  note TEXT NOT NULL,
          |  created_at INTEGER NOT NULL,
          |  is_income INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
