/*
 * Outcome of a login attempt: Success or Failed.
 */
package com.caltania.cmod.feature.stores.steam.enums

enum class LoginResult {
    Success,
    Failed,
}
