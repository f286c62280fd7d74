// Stand-in for the maker's beacon library (not to be had here): each scan's beacons that the config
// factory accepts go to BleObserver, and the nearest by the calculate factory as its number.
package com.calvonex.library.ble

import android.content.Context
import com.calvonex.library.ble.observer.BleObserver
import com.skybeacon.sdk.locate.SKYBeacon

interface BleConfigFactory {
    fun accept(beacon: SKYBeacon): Boolean

    fun getNum(beacon: SKYBeacon): Int
}

interface BleCalculateFactory {
    fun getDistance(beacon: SKYBeacon): Double
}

/**
 * The latest manager receives the radio's scans.
 */
class BleManager(context: Context, scanPeriod: Long, betweenScanPeriod: Long, debug: Boolean,
                 private val configFactory: BleConfigFactory, private val calculateFactory: BleCalculateFactory) {
    init {
        SKYBeacon.scanListener = { onScan(it) }
    }

    private fun onScan(beacons: List<SKYBeacon>) {
        val counted = beacons.filter { configFactory.accept(it) }
        BleObserver.beaconsChanged(counted.toMutableList())
        val (nearest, distance) = counted.map { it to calculateFactory.getDistance(it) }.minByOrNull { it.second } ?: return
        BleObserver.numChanged(configFactory.getNum(nearest), nearest.rssi, distance)
    }
}
