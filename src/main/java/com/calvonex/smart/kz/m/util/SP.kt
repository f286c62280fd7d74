/*
 * Opens the private config preferences file through App.instance on every access, so it works only
 * after App.onCreate has run.
 */
package com.calvonex.smart.kz.m.util

import android.content.Context
import android.content.SharedPreferences
import com.calvonex.smart.kz.m.App

object SP {
    /**
     * Not cached: each read asks the context for the file again.
     */
    val prefs: SharedPreferences
        get() = App.instance.getSharedPreferences("config", Context.MODE_PRIVATE)

    /**
     * The chosen language: 1 (the default) for Chinese, any other value for another language.
     */
    fun getLanguage(): Int = prefs.getInt("language", 1)
}
