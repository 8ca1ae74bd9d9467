package com.dalrolix.app.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dalrolix.app.db.AppDatabase

private const val DATABASE_NAME = "app_database.db"

/**
 * SQLite-файл в каталоге баз данных приложения. Драйвер по PRAGMA user_version создаёт схему
 * при первом открытии и мигрирует её при смене версии.
 */
fun createAppDatabaseDriver(): SqlDriver {
    val file = AndroidApp.context.getDatabasePath(DATABASE_NAME)
    file.parentFile?.mkdirs()
    return JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}", schema = AppDatabase.Schema)
}
