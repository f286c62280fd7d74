// Stand-in for the maker's beacon library (not to be had here).
package com.calvonex.library.ble.observer

import com.skybeacon.sdk.locate.SKYBeacon

interface OnBleChangeListener {
    fun onBeaconsChange(beacons: MutableList<SKYBeacon>?)

    fun onNumChange(num: Int, rssi: Int, dis: Double)
}
