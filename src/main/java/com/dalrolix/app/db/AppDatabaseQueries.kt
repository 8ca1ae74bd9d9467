/*
 * Gives typed access to three SQLDelight tables (client, "order" and expense) through reads, row
 * counts, bulk deletes and upserts. Each select builds a lazy Query whose cursor lambda reads
 * columns by position in the SELECT's order and passes them to a caller-supplied mapper. The
 * no-argument overloads pass the data-class constructors as that mapper. Each write runs one
 * statement on the driver and then calls notifyQueries with the same identifier and the table
 * name, so live queries registered on that table run again. Callers that need several writes to
 * land together can use the transaction methods inherited from TransacterImpl.
 */
package com.dalrolix.app.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class AppDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 7 must stay aligned with the SELECT column list, so reordering the SQL
   * needs the same change in the mapper call. Each `!!` makes a NULL in any column throw instead
   * of reaching the mapper. The SQL runs only when the Query is executed, for example through
   * executeAsList.
   */
  public fun <T : Any> selectAllClients(mapper: (
    id: String,
    name: String,
    phone: String,
    address: String,
    equipment_model: String,
    notes: String,
    extra_fields: String,
    created_at: Long,
  ) -> T): Query<T> = Query(1350345692, arrayOf("client"), driver, "AppDatabase.sq", "selectAllClients",
      """
      |SELECT client.id, client.name, client.phone, client.address, client.equipment_model, client.notes, client.extra_fields, client.created_at FROM client
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Maps each row straight into Client; the constructor arguments follow the mapper's parameter
   * order one to one.
   */
  public fun selectAllClients(): Query<Client> = selectAllClients { id, name, phone, address,
      equipment_model, notes, extra_fields, created_at ->
    Client(
      id,
      name,
      phone,
      address,
      equipment_model,
      notes,
      extra_fields,
      created_at
    )
  }

  /**
   * The table name is double-quoted because ORDER is an SQL keyword. Only client_id at position 1
   * is read without `!!`, so it is the one column that may come back NULL. All 20 positions must
   * match the column list; for example, index 12 is labor_fee, read as a Long.
   */
  public fun <T : Any> selectAllOrders(mapper: (
    id: String,
    client_id: String?,
    client_name: String,
    client_phone: String,
    address: String,
    equipment_model: String,
    title: String,
    description: String,
    scheduled_date: String,
    scheduled_time: String,
    status: String,
    items: String,
    labor_fee: Long,
    reminder_frequency: Long,
    warranty: String,
    extra_fields: String,
    attachments: String,
    amount_paid: Long,
    created_at: Long,
    completed_at: Long,
  ) -> T): Query<T> = Query(669596305, arrayOf("order"), driver, "AppDatabase.sq", "selectAllOrders",
      """
      |SELECT "order".id, "order".client_id, "order".client_name, "order".client_phone, "order".address, "order".equipment_model, "order".title, "order".description, "order".scheduled_date, "order".scheduled_time, "order".status, "order".items, "order".labor_fee, "order".reminder_frequency, "order".warranty, "order".extra_fields, "order".attachments, "order".amount_paid, "order".created_at, "order".completed_at FROM "order"
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!
    )
  }

  /**
   * Builds Order from all 20 mapped values in the same order as the select, keeping client_id
   * nullable.
   */
  public fun selectAllOrders(): Query<Order> = selectAllOrders { id, client_id, client_name,
      client_phone, address, equipment_model, title, description, scheduled_date, scheduled_time,
      status, items, labor_fee, reminder_frequency, warranty, extra_fields, attachments,
      amount_paid, created_at, completed_at ->
    Order(
      id,
      client_id,
      client_name,
      client_phone,
      address,
      equipment_model,
      title,
      description,
      scheduled_date,
      scheduled_time,
      status,
      items,
      labor_fee,
      reminder_frequency,
      warranty,
      extra_fields,
      attachments,
      amount_paid,
      created_at,
      completed_at
    )
  }

  /**
   * SQLite has no boolean type, so is_income is read as an integer Long, like amount and
   * created_at.
   */
  public fun <T : Any> selectAllExpenses(mapper: (
    id: String,
    amount: Long,
    note: String,
    created_at: Long,
    is_income: Long,
  ) -> T): Query<T> = Query(362209223, arrayOf("expense"), driver, "AppDatabase.sq", "selectAllExpenses",
      """
      |SELECT expense.id, expense.amount, expense.note, expense.created_at, expense.is_income FROM expense
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Maps each expense row into Expense with the five values in column order.
   */
  public fun selectAllExpenses(): Query<Expense> = selectAllExpenses { id, amount, note, created_at,
      is_income ->
    Expense(
      id,
      amount,
      note,
      created_at,
      is_income
    )
  }

  /**
   * COUNT(*) returns exactly one row, giving 0 for an empty table. Because the query is registered
   * on "order", it re-emits after any insert or delete on that table.
   */
  public fun countOrders(): Query<Long> = Query(-933512037, arrayOf("order"), driver,
      "AppDatabase.sq", "countOrders", """SELECT COUNT(*) FROM "order"""") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same single-row count as countOrders, keyed to client, so it refreshes after client inserts
   * and deletes.
   */
  public fun countClients(): Query<Long> = Query(-1101372654, arrayOf("client"), driver,
      "AppDatabase.sq", "countClients", "SELECT COUNT(*) FROM client") { cursor ->
    cursor.getLong(0)!!
  }

  public fun deleteAllClients() {
    // With no WHERE clause, this removes every row. The 0 is the parameter count, since nothing is
    // bound.
    driver.execute(-497670709, "DELETE FROM client", 0)
    // Listeners on client, such as selectAllClients and countClients, would keep showing stale
    // results without this notification.
    notifyQueries(-497670709) { emit -> emit("client") }
  }

  public fun deleteAllOrders() {
    // Empties "order"; the quoted name is required here as in the selects.
    driver.execute(1995456194, """DELETE FROM "order"""", 0)
    notifyQueries(1995456194) { emit -> emit("order") }
  }

  public fun deleteAllExpenses() {
    // Removes every expense row and then notifies watchers of expense.
    driver.execute(-1091724360, "DELETE FROM expense", 0)
    notifyQueries(-1091724360) { emit -> emit("expense") }
  }

  public fun insertClient(
    id: String,
    name: String,
    phone: String,
    address: String,
    equipment_model: String,
    notes: String,
    extra_fields: String,
    created_at: Long,
  ) {
    // INSERT OR REPLACE acts as an upsert: a row that conflicts on a unique constraint is deleted
    // and this one is inserted instead of failing. The 8 must equal the number of placeholders.
    driver.execute(1126762749, """
        |INSERT OR REPLACE INTO client (id, name, phone, address, equipment_model, notes, extra_fields, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indices are zero-based and follow placeholder order, not column names.
          bindString(0, id)
          bindString(1, name)
          bindString(2, phone)
          bindString(3, address)
          bindString(4, equipment_model)
          bindString(5, notes)
          bindString(6, extra_fields)
          bindLong(7, created_at)
        }
    // Notifies only after the row is written, so refreshed queries see the new data.
    notifyQueries(1126762749) { emit -> emit("client") }
  }

  public fun insertOrder(
    id: String,
    client_id: String?,
    client_name: String,
    client_phone: String,
    address: String,
    equipment_model: String,
    title: String,
    description: String,
    scheduled_date: String,
    scheduled_time: String,
    status: String,
    items: String,
    labor_fee: Long,
    reminder_frequency: Long,
    warranty: String,
    extra_fields: String,
    attachments: String,
    amount_paid: Long,
    created_at: Long,
    completed_at: Long,
  ) {
    // Twenty placeholders, matching the 20 passed as the parameter count and the 20 bind calls
    // below.
    driver.execute(1433076700, """
        |INSERT OR REPLACE INTO "order" (id, client_id, client_name, client_phone, address, equipment_model, title, description, scheduled_date, scheduled_time, status, items, labor_fee, reminder_frequency, warranty, extra_fields, attachments, amount_paid, created_at, completed_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 20) {
          bindString(0, id)
          // A null client_id is bound as SQL NULL, which selectAllOrders reads back as null.
          bindString(1, client_id)
          bindString(2, client_name)
          bindString(3, client_phone)
          bindString(4, address)
          bindString(5, equipment_model)
          bindString(6, title)
          bindString(7, description)
          bindString(8, scheduled_date)
          bindString(9, scheduled_time)
          bindString(10, status)
          bindString(11, items)
          // Indices 12, 13, 17, 18 and 19 are bound as Long, matching the getLong reads in
          // selectAllOrders.
          bindLong(12, labor_fee)
          bindLong(13, reminder_frequency)
          bindString(14, warranty)
          bindString(15, extra_fields)
          bindString(16, attachments)
          bindLong(17, amount_paid)
          bindLong(18, created_at)
          bindLong(19, completed_at)
        }
    // Refreshes selectAllOrders and countOrders after the upsert.
    notifyQueries(1433076700) { emit -> emit("order") }
  }

  public fun insertExpense(
    id: String,
    amount: Long,
    note: String,
    created_at: Long,
    is_income: Long,
  ) {
    // Same upsert rule as insertClient: a conflicting expense row is replaced.
    driver.execute(-1600038554, """
        |INSERT OR REPLACE INTO expense (id, amount, note, created_at, is_income)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindLong(1, amount)
          bindString(2, note)
          bindLong(3, created_at)
          bindLong(4, is_income)
        }
    // Re-runs any observed selectAllExpenses query.
    notifyQueries(-1600038554) { emit -> emit("expense") }
  }
}
