/*
 * Gives the BLE library a distance for each scanned SKYBeacon. It uses the log-distance model with
 * a path-loss exponent of 2, which is where the divisor 20 comes from.
 */
package com.calvonex.smart.kz.m.factory

import com.calvonex.library.ble.BleCalculateFactory
import com.skybeacon.sdk.locate.SKYBeacon

/**
 * Distance in metres from the signal strength: 10^((power at 1 m - rssi) / 20), with the beacon's
 * own measured power when useOwnPower is set, else -59 dBm.
 */
class MyDefaultCalculateFactory(private val useOwnPower: Boolean) : BleCalculateFactory {
    override fun getDistance(beacon: SKYBeacon): Double {
        val power = if (useOwnPower) beacon.measuredPower else -59
        // Example with the default -59: rssi -59 gives 10^0 = 1 m, and rssi -65 gives 10^(6/20) ≈
        // 2.0 m. A signal stronger than the 1 m power gives less than 1 m.
        return Math.pow(10.0, (power - beacon.rssi) / 20.0)
    }
}
