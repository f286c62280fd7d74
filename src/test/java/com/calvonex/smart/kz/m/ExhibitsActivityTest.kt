/*
 * Robolectric tests of the exhibit-list screen of a hall against TestServer. They cover the title
 * and rows it shows, the hall info dialog, and the narration bar with pause, seek, call
 * interruption, close and completion. They also cover opening a row's detail and how failed
 * requests are toasted. Each test opens the screen through open and looks up views by id in the
 * window or in one row.
 */
package com.calvonex.smart.kz.m

import android.content.Context
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.kz.m.ui.ac.DetailActivity
import com.calvonex.smart.kz.m.ui.ac.ExhibitsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExhibitsActivityTest : AppTest() {
    /**
     * hall 0 leaves out the EXHIBITIONID extra altogether. Unless TestServer is set to fail, the
     * helper waits until the list has laid out the two rows the test data yields, so each test
     * starts with a filled list.
     */
    private fun open(hall: Int = 1): ExhibitsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExhibitsActivity::class.java)
        if (hall != 0) intent.putExtra("EXHIBITIONID", hall)
        val activity = Robolectric.buildActivity(ExhibitsActivity::class.java, intent).setup().kept().get()
        if (TestServer.fail == null) waitFor { activity.findViewById<RecyclerView>(R.id.rv).childCount == 2 }
        return activity
    }

    /**
     * Index i counts the RecyclerView's laid-out children, which match adapter positions only
     * while the list is not scrolled.
     */
    private fun ExhibitsActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rv).getChildAt(i)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Searches the whole window. Rows also contain tvTitle, so the first match in view order is
     * the one read.
     */
    private fun ExhibitsActivity.text(id: Int) = window.decorView.text(id)

    @Test
    fun listsHallExhibitsWithPlacesAndPlayButtons() {
        val activity = open()
        assertEquals("Bronze Hall", activity.text(R.id.tvTitle))
        // Each row's place is the floor label followed by the hall name. Row 0 is on 2F, and row 1
        // is labelled Outdoor.
        assertEquals("E1", activity.row(0).text(R.id.tvTitle))
        assertEquals("2F Bronze Hall", activity.row(0).text(R.id.tvPlace))
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.ivListPlay).visibility)
        assertEquals("Outdoor Bronze Hall", activity.row(1).text(R.id.tvPlace))
        // The second exhibit's play button is GONE rather than INVISIBLE, so it takes no space in
        // the row.
        assertEquals(View.GONE, activity.row(1).findViewById<View>(R.id.ivListPlay).visibility)
        assertTrue(TestServer.requests.contains("/api/exhibits?exhibition_id=1"))

        // Without a hall id, the request carries exhibition_id=0 and the title reads All exhibits.
        assertEquals("All exhibits", open(0).text(R.id.tvTitle))
        assertTrue(TestServer.requests.contains("/api/exhibits?exhibition_id=0"))
    }

    @Test
    fun hallDialogShowsTheHallAndCloses() {
        val activity = open()
        activity.findViewById<View>(R.id.ivRight).performClick()
        // A lambda, so each waitFor pass looks the dialogs up again and sees the dialog appear and
        // then go.
        val dialogs = { activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>() }
        waitFor { dialogs().isNotEmpty() }
        val view = dialogs()[0].view!!
        assertEquals("Bronze Hall", view.text(R.id.tvHallName))
        // The full-width colon after the label is part of the expected text.
        assertEquals("Location：1F", view.text(R.id.tvHallLocation))
        assertEquals("Exhibits：2", view.text(R.id.tvHallAuto))
        // The hall's intro page is loaded from a path relative to the test server's address.
        assertEquals("${TestServer.url}hall.html", shadowOf(view.findViewById<WebView>(R.id.tvHallDes)).lastLoadedUrl)
        view.findViewById<View>(R.id.ivCancel).performClick()
        waitFor { dialogs().isEmpty() }
    }

    @Test
    fun narrationPlaysPausesSeeksAndStops() {
        // Granting phone-state permission lets the screen follow the call state, which the ringing
        // steps below rely on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE")
        val activity = open()
        activity.row(0).findViewById<View>(R.id.ivListPlay).performClick()
        waitFor { activity.findViewById<View>(R.id.flTip).visibility == View.VISIBLE }
        // Playing row 0 makes exhibit 1 the current track and shows the narration bar with its
        // name.
        assertEquals(1, HDExoPlayer.getCurrentTrackId())
        assertEquals("Now playing: E1", activity.text(R.id.tvNowPlayName))

        val flTip = activity.findViewById<View>(R.id.flTip)
        // Tapping the bar toggles between pause and resume.
        flTip.performClick()
        assertFalse(HDExoPlayer.isPlaying())
        flTip.performClick()
        assertTrue(HDExoPlayer.isPlaying())

        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 250
        // The seek is triggered through the listener's stop-tracking callback, as a finished drag
        // would trigger it.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(50000, shadowOf(player).pendingSeek)

        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // An incoming ringing call must pause the narration.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "1")
        assertFalse(HDExoPlayer.isPlaying())

        // Closing the bar hides it, clears the track id to -1 and resets the seek bar to 0.
        activity.findViewById<View>(R.id.ivPlayClose).performClick()
        assertEquals(View.GONE, flTip.visibility)
        assertEquals(-1, HDExoPlayer.getCurrentTrackId())
        assertEquals(0, seekBar.progress)

        activity.row(0).findViewById<View>(R.id.ivListPlay).performClick()
        waitFor { flTip.visibility == View.VISIBLE }
        // The end of the track has the same effect as closing: the bar goes and the track id is
        // cleared.
        shadowOf(player).invokeCompletionListener()
        waitFor { flTip.visibility == View.GONE }
        assertEquals(-1, HDExoPlayer.getCurrentTrackId())

        // With the screen left, a ringing call must no longer pause a track started directly
        // through HDExoPlayer.
        stop()
        HDExoPlayer.play("${TestServer.url}2.wav")
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "2")
        assertTrue("a left screen keeps no call listener", HDExoPlayer.isPlaying())
    }

    @Test
    fun rowOpensDetail() {
        val activity = open()
        // Clicking row 1 starts DetailActivity with that row's exhibit id, 2.
        activity.row(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("EXHIBIT_ID", 0))
    }

    @Test
    fun serverErrorsAreShown() {
        // With drop, the toast expected is the localized no-network text. Any other value is
        // expected back as the server's message, shown verbatim.
        TestServer.fail = "drop"
        open()
        waitFor { ShadowToast.getTextOfLatestToast() == "No network connection" }
        TestServer.fail = "Server busy"
        open()
        waitFor { ShadowToast.getTextOfLatestToast() == "Server busy" }
    }
}
