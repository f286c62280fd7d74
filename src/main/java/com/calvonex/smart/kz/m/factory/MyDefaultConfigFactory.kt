/*
 * Tells the BLE library which scanned beacons to keep and which number each one has. Both
 * decisions read only the beacon's minor.
 */
package com.calvonex.smart.kz.m.factory

import com.calvonex.library.ble.BleConfigFactory
import com.skybeacon.sdk.locate.SKYBeacon

/**
 * A beacon stands for the POI whose autonum is its minor. With dropEmpty, beacons with no number
 * (minor 0) are left out.
 */
class MyDefaultConfigFactory(private val dropEmpty: Boolean) : BleConfigFactory {
    /**
     * With dropEmpty false every beacon passes, including those with minor 0.
     */
    override fun accept(beacon: SKYBeacon): Boolean = !dropEmpty || beacon.minor != 0

    override fun getNum(beacon: SKYBeacon): Int = beacon.minor
}
