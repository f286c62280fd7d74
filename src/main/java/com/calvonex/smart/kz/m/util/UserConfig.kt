/*
 * Reads the sign-in state from SP. A user counts as signed in when the saved token is not empty.
 */
package com.calvonex.smart.kz.m.util

/**
 * The signed-in user: the token that the server gave at sign-in, saved as "token".
 */
object UserConfig {
    /**
     * A missing or null token reads as the empty string.
     */
    fun getToken(): String = SP.prefs.getString("token", "") ?: ""

    fun isLogin(): Boolean = getToken().isNotEmpty()
}
