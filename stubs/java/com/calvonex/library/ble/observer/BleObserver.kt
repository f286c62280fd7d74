// Stand-in for the maker's beacon library (not to be had here): tells its listeners on the main thread.
package com.calvonex.library.ble.observer

import android.os.Handler
import android.os.Looper
import com.skybeacon.sdk.locate.SKYBeacon

object BleObserver {
    private val listeners = mutableListOf<OnBleChangeListener>()
    private val handler = Handler(Looper.getMainLooper())

    fun registerBleChangeListener(listener: OnBleChangeListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregisterBleChangeListener(listener: OnBleChangeListener) {
        listeners.remove(listener)
    }

    internal fun beaconsChanged(beacons: MutableList<SKYBeacon>) {
        handler.post { listeners.toList().forEach { it.onBeaconsChange(beacons) } }
    }

    internal fun numChanged(num: Int, rssi: Int, dis: Double) {
        handler.post { listeners.toList().forEach { it.onNumChange(num, rssi, dis) } }
    }
}
