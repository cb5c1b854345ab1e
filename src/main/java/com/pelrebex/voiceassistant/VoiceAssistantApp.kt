/*
 * An Application subclass that only logs a debug message after super.onCreate when the app starts.
 */
package com.pelrebex.voiceassistant

import android.app.Application
import android.util.Log

class VoiceAssistantApp : Application() {
    private val tag = "VoiceAssistantApp"

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "Application启动")
    }
}
