// Stands in for the SQLite storage behind the phone's system content providers (contacts, call
// log): the base of ContactsStubProvider and CallLogStubProvider. Rows live in an in-memory SQLite
// database (the JDBC driver the app's own database uses), so projections, selections with `?`
// arguments and sort orders are answered the way a SQL-backed provider answers them.
package com.dalrolix.app.stubs

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.sql.Connection
import java.sql.PreparedStatement
import java.util.Properties

abstract class InMemorySqlProvider : ContentProvider() {

    /**
     * What a URI reads from ([view]) and writes to ([table], null = read-only), narrowed by
     * [where] with [args]; [mimeType] is what getType answers.
     */
    protected class Target(
        val view: String,
        val table: String?,
        val mimeType: String,
        val where: String? = null,
        val args: List<String> = emptyList(),
    )

    protected lateinit var db: Connection

    /** CREATE statements of the tables and views. */
    protected abstract val schema: List<String>

    /** The target of [uri]; IllegalArgumentException for a URI the real provider doesn't know. */
    protected abstract fun target(uri: Uri): Target

    /** Called after a row went into [table], inside the same transaction. */
    protected open fun afterInsert(table: String, id: Long) {}

    override fun onCreate(): Boolean {
        db = org.sqlite.JDBC().connect("jdbc:sqlite::memory:", Properties())
        db.createStatement().use { st -> schema.forEach { st.execute(it) } }
        return true
    }

    override fun getType(uri: Uri): String = target(uri).mimeType

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val t = target(uri)
        val (where, args) = where(t, selection, selectionArgs)
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM ${t.view}$where" +
            (sortOrder?.let { " ORDER BY $it" } ?: "")
        return select(sql, args)
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = target(uri).table ?: throw UnsupportedOperationException("Read-only URI: $uri")
        val keys = values?.keySet()?.toList().orEmpty()
        val sql = if (keys.isEmpty()) "INSERT INTO $table DEFAULT VALUES"
        else "INSERT INTO $table (${keys.joinToString()}) VALUES (${keys.joinToString { "?" }})"
        val id = db.prepareStatement(sql).use { st ->
            bind(st, keys.map { values!!.get(it) })
            st.executeUpdate()
            db.createStatement().use { it.executeQuery("SELECT last_insert_rowid()").run { next(); getLong(1) } }
        }
        afterInsert(table, id)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val table = t.table ?: throw UnsupportedOperationException("Read-only URI: $uri")
        val keys = values?.keySet()?.toList().orEmpty()
        if (keys.isEmpty()) return 0
        val (where, args) = where(t, selection, selectionArgs)
        val sql = "UPDATE $table SET ${keys.joinToString { "$it = ?" }} WHERE _id IN (SELECT _id FROM ${t.view}$where)"
        return db.prepareStatement(sql).use { st ->
            bind(st, keys.map { values!!.get(it) } + args)
            st.executeUpdate()
        }
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val table = t.table ?: throw UnsupportedOperationException("Read-only URI: $uri")
        val (where, args) = where(t, selection, selectionArgs)
        return db.prepareStatement("DELETE FROM $table WHERE _id IN (SELECT _id FROM ${t.view}$where)").use { st ->
            bind(st, args)
            st.executeUpdate()
        }
    }

    /** All operations or none, as the real providers apply a batch. */
    @Synchronized
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.autoCommit = false
        try {
            return super.applyBatch(operations).also { db.commit() }
        } catch (e: Exception) {
            db.rollback()
            throw e
        } finally {
            db.autoCommit = true
        }
    }

    private fun where(t: Target, selection: String?, selectionArgs: Array<String>?): Pair<String, List<Any?>> {
        val parts = listOfNotNull(t.where, selection?.takeIf { it.isNotBlank() })
        val sql = if (parts.isEmpty()) "" else parts.joinToString(" AND ", " WHERE ") { "($it)" }
        return sql to (t.args + selectionArgs.orEmpty())
    }

    private fun select(sql: String, args: List<Any?>): Cursor = db.prepareStatement(sql).use { st ->
        bind(st, args)
        st.executeQuery().use { rs ->
            val meta = rs.metaData
            val cursor = MatrixCursor(Array(meta.columnCount) { meta.getColumnLabel(it + 1) })
            while (rs.next()) cursor.addRow(Array<Any?>(meta.columnCount) { rs.getObject(it + 1) })
            cursor
        }
    }

    private fun bind(st: PreparedStatement, values: List<Any?>) {
        values.forEachIndexed { i, v -> st.setObject(i + 1, if (v is Boolean) (if (v) 1 else 0) else v) }
    }
}
