/*
 * Holds one client row as produced by selectAllClients, with fields in the SELECT's column order.
 */
package com.dalrolix.app.db

public data class Client(
  public val id: String,
  public val name: String,
  public val phone: String,
  public val address: String,
  public val equipment_model: String,
  public val notes: String,
  public val extra_fields: String,
  public val created_at: Long,
)
