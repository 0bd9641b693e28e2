package com.lantevik.app

import android.app.Application

/**
 * Hands SecureStore the application context its key is kept in.
 */
class LanteVikApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SecureStore.init(this)
    }
}
