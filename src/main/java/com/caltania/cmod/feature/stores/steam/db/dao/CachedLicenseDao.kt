package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao

/** The cached Steam licences; nothing in the app queries them yet. */
@Dao
interface CachedLicenseDao
