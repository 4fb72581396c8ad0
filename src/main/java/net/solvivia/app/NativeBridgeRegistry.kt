package net.solvivia.app

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands native events to the page. Services dispatch from any thread; a dispatch while no
 * activity is attached is dropped, since the page that would receive it is not there.
 */
object NativeBridgeRegistry {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun attach(listener: (String) -> Unit) {
        listeners.addIfAbsent(listener)
    }

    fun detach(listener: (String) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(json: String) {
        listeners.forEach { it(json) }
    }
}
