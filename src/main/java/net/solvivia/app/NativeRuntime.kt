package net.solvivia.app

/** Process-wide state that the activity sets and the tracking service reports. */
object NativeRuntime {
    @Volatile
    private var appVisible = false

    fun setAppVisible(visible: Boolean) {
        appVisible = visible
    }

    fun isAppVisible(): Boolean = appVisible
}
