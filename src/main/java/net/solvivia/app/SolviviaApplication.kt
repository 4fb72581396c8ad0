/*
 * Installs a process-wide crash handler that records the throwable and clears the tracking
 * session. It then hands the crash to the previously installed handler, or kills the process when
 * there was none.
 */
package net.solvivia.app

import android.app.Application
import android.os.Process

class SolviviaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val store = TrackingStore(this)
                store.recordNativeCrash(throwable)
                store.clearSessionAfterCrash()
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
            }
        }
    }
}
