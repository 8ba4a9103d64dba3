/*
 * Application subclass whose onCreate sets LiveKit's logging level to verbose when the process
 * starts.
 */
package io.syretix.android

import android.app.Application
import io.livekit.android.LiveKit
import io.livekit.android.util.LoggingLevel

class SampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        LiveKit.loggingLevel = LoggingLevel.VERBOSE
    }
}
