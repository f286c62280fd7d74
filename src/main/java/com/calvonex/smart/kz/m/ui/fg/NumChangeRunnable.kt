/*
 * Autoplay after a beacon: it picks the POI's first exhibit that has audio and reuses
 * CardPlayClickListener on the marker's ivCardPlay. So the name, track id and icon change exactly
 * as for a tap. It then refreshes the exhibit list so the rows show the new state.
 */
package com.calvonex.smart.kz.m.ui.fg

import android.view.View
import android.widget.ImageView

import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.bean.ExhibitPOI

import kotlinx.android.synthetic.main.fragment_map.*

/**
 * Runs after a beacon opened the marker of poi: starts the narration of its first exhibit with
 * audio, as the card's play area does, unless that one is already playing.
 */
class NumChangeRunnable(private val poi: ExhibitPOI, private val markerView: View,
                        private val fragment: MapFragment, private val num: Int) : Runnable {
    override fun run() {
        // A POI with no exhibit that has audio does nothing.
        val exhibit = poi.exhibit.firstOrNull { it.audio.isNotEmpty() } ?: return
        // Example: if exhibit 1 is already the playing track, it is neither restarted nor paused.
        // Without this check, the reused click handler would pause it.
        if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == exhibit.exhibit_id) return
        // markerView is passed as the clicked view only to satisfy onClick. CardPlayClickListener
        // does not read it.
        CardPlayClickListener(exhibit, markerView.findViewById<ImageView>(R.id.ivCardPlay), fragment).onClick(markerView)
        // rvEx may have no adapter yet, and then the refresh is skipped.
        fragment.rvEx.adapter?.notifyDataSetChanged()
    }
}
