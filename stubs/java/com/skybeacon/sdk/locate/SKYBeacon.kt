// Stand-in for the SKYBeacon SDK's beacon (a radio device, not rebuilt): what a scan reports of one
// beacon. The host hands a scan's beacons to scanned() in place of the radio.
package com.skybeacon.sdk.locate

class SKYBeacon(val minor: Int, val rssi: Int, val measuredPower: Int) {
    companion object {
        internal var scanListener: ((List<SKYBeacon>) -> Unit)? = null

        fun scanned(beacons: List<SKYBeacon>) {
            scanListener?.invoke(beacons)
        }
    }
}
