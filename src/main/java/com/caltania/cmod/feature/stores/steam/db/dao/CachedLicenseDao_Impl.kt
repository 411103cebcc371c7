/*
 * Implements CachedLicenseDao with no queries: it keeps the database but never uses it, so nothing
 * here reads or writes cached_license.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

/**
 * Room DAO for the `cached_license` table.
 */
public class CachedLicenseDao_Impl(
  @Suppress("unused") private val __db: RoomDatabase,
) : CachedLicenseDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
