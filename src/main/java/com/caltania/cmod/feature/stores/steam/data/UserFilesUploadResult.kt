package com.caltania.cmod.feature.stores.steam.data

/** The end of a Steam Cloud upload: the change number it made and what it sent. */
data class UserFilesUploadResult(
    val success: Boolean,
    val appChangeNumber: Long,
    val uploadedFiles: Int,
    val bytesTransferred: Long,
)
