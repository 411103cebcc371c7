/*
 * Authentication modes passed to ensureAuthenticated when connecting to Google Play Games.
 */
package com.caltania.cmod.feature.sync.google

enum class GoogleAuthMode {
    SILENT,
    RESUME,
    INTERACTIVE,
}
