/*
 * Application entry point. It stores itself in the companion's instance, then sets up HDExoPlayer
 * with it before any screen starts.
 */
package com.calvonex.smart.kz.m

import android.app.Application
import com.calvonex.frame.hdplayer.HDExoPlayer

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        HDExoPlayer.init(this)
    }

    companion object {
        /**
         * Set in onCreate. SP reaches the preferences through it, so reading it earlier throws,
         * because it is lateinit.
         */
        lateinit var instance: App
    }
}
