/*
 * Robolectric tests of the request pipeline and the beacon rules. HttpSubscriber must pass the
 * server's code and message through unchanged and go quiet once its screen is destroyed. The two
 * beacon factories must number beacons by minor and turn signal strength into metres.
 */
package com.calvonex.smart.kz.m

import android.os.Looper
import com.calvonex.smart.kz.m.bean.MapInfo
import com.calvonex.smart.kz.m.factory.MyDefaultCalculateFactory
import com.calvonex.smart.kz.m.factory.MyDefaultConfigFactory
import com.calvonex.smart.kz.m.repository.HttpManager
import com.calvonex.smart.kz.m.repository.callback.OnResultCallBack
import com.calvonex.smart.kz.m.repository.subscriber.HttpSubscriber
import com.calvonex.smart.kz.m.ui.ac.HallActivity
import com.skybeacon.sdk.locate.SKYBeacon
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    @Test
    fun subscriberKeepsTheServersCodeAndStopsWithTheScreen() {
        val got = mutableListOf<String>()
        // HallActivity only supplies a lifecycle to bind the subscriber to.
        val screen = Robolectric.buildActivity(HallActivity::class.java).setup()
        // Each call makes a new subscriber on the same screen, so every request is followed
        // separately.
        val request = {
            HttpManager.mapList(HttpSubscriber(object : OnResultCallBack<List<MapInfo>>() {
                override fun onSuccess(t: List<MapInfo>) { got.add("maps ${t.size}") }
                override fun onError(code: Int, errorMsg: String) { got.add("$code $errorMsg") }
            }, screen.get().lifecycle))
        }
        request()
        // The first call succeeds with the test server's four floor maps.
        waitFor { got == listOf("maps 4") }
        // Busy makes the server refuse, and the callback gets code 500 and Busy unchanged.
        TestServer.fail = "Busy"
        request()
        waitFor { got == listOf("maps 4", "500 Busy") }

        // The third request is still under way when the screen is destroyed. Whether it was
        // cancelled before sending or its reply is dropped, nothing more may reach the callback.
        request()
        screen.pause().stop().destroy()
        Thread.sleep(500) // the request may be cancelled before it is sent
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, got.size)
    }

    @Test
    fun beaconNumbersAndDistances() {
        // Minor 7, rssi -79, measured power -49.
        val beacon = SKYBeacon(7, -79, -49)
        assertEquals(7, MyDefaultConfigFactory(true).getNum(beacon))
        assertFalse(MyDefaultConfigFactory(true).accept(SKYBeacon(0, -60, -59)))
        assertTrue(MyDefaultConfigFactory(false).accept(SKYBeacon(0, -60, -59)))
        // With its own power: 10^((-49 + 79) / 20) = 10^1.5 ≈ 31.62 m. The default -59 gives
        // 10^(20/20) = 10 m.
        assertEquals(31.62, MyDefaultCalculateFactory(true).getDistance(beacon), 0.01)
        assertEquals(10.0, MyDefaultCalculateFactory(false).getDistance(beacon), 1e-9)
    }
}
