package com.caltania.cmod.app.db.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One entry of the cross-store download queue (table download_records), at most one per store and
 * game. [status] and [taskType] are the queue's names (e.g. "QUEUED", "COMPLETE"; "UPDATE",
 * "VERIFY"); [selectedDlcs] holds the chosen DLC ids as comma-separated text. An [id] of 0 gets a
 * new row id when stored.
 */
@Entity(
    tableName = "download_records",
    indices = [Index(value = ["store", "store_game_id"], unique = true)],
)
data class DownloadRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo("store") val store: String,
    @ColumnInfo("store_game_id") val storeGameId: String,
    @ColumnInfo("title") val title: String,
    @ColumnInfo("art_url") val artUrl: String,
    @ColumnInfo("install_path") val installPath: String,
    @ColumnInfo("selected_dlcs") val selectedDlcs: String,
    @ColumnInfo("language") val language: String,
    @ColumnInfo("task_type") val taskType: String,
    @ColumnInfo("status") val status: String,
    @ColumnInfo("bytes_downloaded") val bytesDownloaded: Long = 0L,
    @ColumnInfo("bytes_total") val bytesTotal: Long = 0L,
    @ColumnInfo("error_message") val errorMessage: String? = null,
    @ColumnInfo("created_at") val createdAt: Long,
    @ColumnInfo("updated_at") val updatedAt: Long,
)
