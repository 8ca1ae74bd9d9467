/*
 * Defines the database entry point, a Transacter exposing its queries, whose companion returns the
 * schema and builds instances from a SqlDriver through extensions on AppDatabase::class.
 */
package com.dalrolix.app.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dalrolix.app.db.app.newInstance
import com.dalrolix.app.db.app.schema

interface AppDatabase : Transacter {
  val appDatabaseQueries: AppDatabaseQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AppDatabase::class.schema

    /**
     * Operator invoke lets callers write AppDatabase(driver) like a constructor call on the
     * interface.
     */
    operator fun invoke(driver: SqlDriver): AppDatabase =
        AppDatabase::class.newInstance(driver)
  }
}
