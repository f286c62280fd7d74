/*
 * Robolectric tests of MapFragment hosted by MainActivity against TestServer's floor data. They
 * cover which POI markers appear for each zoom level and floor, marker cards and exhibit lists,
 * narration and visit records, service points and the route layer. They also cover how beacons
 * move the map or prompt for a floor change, and the hall and search buttons. Markers are the
 * TileView's children tagged with an ExhibitPOI, and they are compared by autonum.
 */
package com.calvonex.smart.kz.m

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.kz.m.bean.ExhibitPOI
import com.calvonex.smart.kz.m.ui.ac.*
import com.calvonex.smart.kz.m.ui.fg.MapFragment
import com.calvonex.smart.kz.m.util.SP
import com.calvonex.smart.kz.m.util.Utils
import com.qozix.tileview.TileView
import com.skybeacon.sdk.locate.SKYBeacon
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * The TileView is the first child of flMap, which the fragment fills once the floor maps have
     * loaded.
     */
    private val map get() = activity.findViewById<ViewGroup>(R.id.flMap).getChildAt(0) as TileView
    /**
     * Only views tagged with an ExhibitPOI count, so service icons and the route image are not
     * included.
     */
    private fun markers() = map.all().filter { it.tag is ExhibitPOI }
    private fun nums() = markers().map { (it.tag as ExhibitPOI).autonum }.sorted()
    private fun marker(n: Int) = markers().first { (it.tag as ExhibitPOI).autonum == n }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Grants location and storage permissions before setup, then waits until the TileView and at
     * least one marker exist.
     */
    private fun open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().kept().get()
        waitFor { find<ViewGroup>(R.id.flMap).childCount > 0 && markers().isNotEmpty() }
    }

    @Test
    fun drawsFloorOneWithMarkersOfTheZoomLevel() {
        open()
        // At the starting scale, floor 1 shows only points 101 and 102.
        assertEquals(listOf(101, 102), nums())
        // Drawing makes the TileView fetch the floor's image and a tile from the server's map
        // path.
        map.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        waitFor { TestServer.requests.containsAll(listOf("/map/1/img.png", "/map/1/1_500_0_0.png")) }
        // Each higher scale range shows more points: 1.1 adds 103, 2.5 adds 104, and going back to
        // 0.9 leaves only 101 and 102 again.
        map.scale = 1.1f
        assertEquals(listOf(101, 102, 103), nums())
        val marker = marker(101)
        map.scale = 1.8f
        // Within one level the marker views are kept, so the same view instance is still there at
        // 1.8.
        assertSame("no rebuild within a level", marker, marker(101))
        map.scale = 2.5f
        assertEquals(listOf(101, 102, 103, 104), nums())
        map.scale = 0.9f
        assertEquals(listOf(101, 102), nums())
    }

    @Test
    fun floorButtonsSwitchFloors() {
        open()
        // Floor 2 holds only point 105. rbFloor0's floor holds only 106.
        find<View>(R.id.rbFloor2).performClick()
        assertEquals(listOf(105), nums())
        find<View>(R.id.rbFloor0).performClick()
        assertEquals(listOf(106), nums())
    }

    @Test
    fun markersOpenCardsAndLists() {
        open()
        // Each marker view carries its own card.
        val card = marker(101).findViewById<View>(R.id.llCard)
        marker(101).click(R.id.ivMarker)
        assertEquals(View.VISIBLE, card.visibility)
        // The card's detail area opens DetailActivity for exhibit 1.
        marker(101).click(R.id.rlDetail)
        assertEquals(1, started().getIntExtra("EXHIBIT_ID", 0))
        marker(101).click(R.id.ivCloseCard)
        assertEquals(View.INVISIBLE, card.visibility)

        // Point 102 holds several exhibits, so it opens the list instead of a card. With two
        // exhibits the list area is 190 dp high.
        marker(102).click(R.id.ivMarker)
        assertEquals(View.VISIBLE, find<View>(R.id.llListWithNum).visibility)
        assertEquals("2 exhibits here", find<TextView>(R.id.tvEXNum).text.toString())
        assertEquals(Utils.dip2px(activity, 190f), find<View>(R.id.llrv).layoutParams.height)
        val rows = find<RecyclerView>(R.id.rvEx)
        waitFor { rows.childCount == 2 }
        // Row 1's music button makes exhibit 3 the current track.
        rows.getChildAt(1).click(R.id.ivMusic)
        assertEquals(3, HDExoPlayer.getCurrentTrackId())
        // Idling the main looper runs any posted work before the row click.
        shadowOf(Looper.getMainLooper()).idle()
        rows.getChildAt(1).performClick()
        assertEquals(3, started().getIntExtra("EXHIBIT_ID", 0))
    }

    @Test
    fun cardPlaysAndRecordsVisitsOfSignedInUsers() {
        open()
        // With a saved token, playing from a card records a visit for that user.
        SP.prefs.edit().putString("token", "t1").commit()
        marker(101).click(R.id.ivMarker)
        marker(101).click(R.id.ivRlPlay)
        assertEquals("Now playing: E1", find<TextView>(R.id.tvNowPlayName).text.toString())
        waitFor { "/api/visit?exhibit_id=1&token=t1" in TestServer.requests }
        assertEquals(View.VISIBLE, find<View>(R.id.flTip).visibility)

        SP.prefs.edit().remove("token").commit()
        // Without a token, two taps pause and then resume the narration. No second visit is sent,
        // so only the signed-in play was recorded.
        marker(101).click(R.id.ivRlPlay)
        marker(101).click(R.id.ivRlPlay)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HDExoPlayer.isPlaying())
        assertEquals(1, TestServer.requests.count { it.startsWith("/api/visit") })
    }

    @Test
    fun servicePointsAndRouteShowAndHide() {
        open()
        val service = find<CheckBox>(R.id.cbService)
        // Service mode hides the POI markers and adds a layer on top whose two children are the
        // floor's service points.
        service.isChecked = true
        waitFor { markers().isEmpty() && (map.getChildAt(map.childCount - 1) as ViewGroup).childCount == 2 }
        find<View>(R.id.flTip).performClick()
        // Unchecking brings back the markers of the current zoom level.
        service.isChecked = false
        assertEquals(listOf(101, 102), nums())

        val route = activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>()[0].routeImg
        find<CheckBox>(R.id.cbRoute).isChecked = true
        // The route image is added to the TileView when checked and has no parent once unchecked.
        waitFor { route.parent === map }
        find<CheckBox>(R.id.cbRoute).isChecked = false
        assertNull(route.parent)
    }

    @Test
    fun beaconsMoveTheMapOrAskOnceToSwitchFloors() {
        open()
        // Distances at -59 dBm: 105 is about 35.5 m away, 101 about 1.12 m and the minor-0 beacon
        // about 0.11 m. The map moves to 101, so the nearest numbered beacon wins.
        SKYBeacon.scanned(listOf(SKYBeacon(105, -90, -59), SKYBeacon(101, -60, -59), SKYBeacon(0, -40, -59)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2.1f, map.scale)
        // The view zooms to 2.1 and scrolls so that scaled x 2100 sits at its horizontal centre.
        assertEquals(2100 - map.width / 2.0, map.scrollX.toDouble(), 1.0)
        // The card opens within 600 ms, and the narration starts within the following 600 ms.
        ShadowLooper.idleMainLooper(600, MILLISECONDS)
        assertEquals(View.VISIBLE, marker(101).findViewById<View>(R.id.llCard).visibility)
        ShadowLooper.idleMainLooper(600, MILLISECONDS)
        // Autoplay chose exhibit 1 of point 101.
        assertEquals(1, HDExoPlayer.getCurrentTrackId())

        // Three scans in a row with other beacons must leave exactly one floor prompt open.
        SKYBeacon.scanned(listOf(SKYBeacon(107, -60, -59)))
        SKYBeacon.scanned(listOf(SKYBeacon(105, -60, -59)))
        SKYBeacon.scanned(listOf(SKYBeacon(106, -60, -59)))
        shadowOf(Looper.getMainLooper()).idle()
        val dialogs = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        assertEquals(1, dialogs.size)
        // Confirming shows floor 2, whose only marker is point 105.
        dialogs[0].view!!.click(R.id.btConfirm)
        assertEquals(listOf(105), nums())
    }

    @Test
    fun hallAndSearchButtonsOpenTheirScreens() {
        open()
        // The hall button starts HallActivity, and the search button starts SearchActivity.
        find<View>(R.id.ivHall).performClick()
        assertEquals(HallActivity::class.java.name, started().component!!.className)
        find<View>(R.id.ivMAPSearch).performClick()
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
    }
}
