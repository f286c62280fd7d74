/*
 * Click handlers for the map's marker views, exhibit cards and exhibit-list rows. Each handler
 * holds the MapFragment plus the exhibit or POI it was built for. They share narration state only
 * through HDExoPlayer's isPlaying and current track id. Those two values decide between pause and
 * play and between the animated and the static play icon.
 */
package com.calvonex.smart.kz.m.ui.fg

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.bean.Exhibit
import com.calvonex.smart.kz.m.bean.ExhibitPOI
import com.calvonex.smart.kz.m.ui.ac.DetailActivity

import kotlinx.android.synthetic.main.fragment_map.*

import org.jetbrains.anko.startActivity

/**
 * A marker of several exhibits: closes any open card and opens the exhibit list.
 */
class MarkerClickListener(private val poi: ExhibitPOI, private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // hideCards runs before the list opens, so no card stays visible over it.
        fragment.hideCards()
        fragment.showList(poi)
    }
}

/**
 * A marker of one exhibit: opens its card above the other markers, or closes it when open.
 */
class CardMarkerClickListener(private val markerView: View, private val llCard: LinearLayout, private val exhibit: Exhibit,
                              private val ivPlay: ImageView, private val fragment: MapFragment) : View.OnClickListener {
    /**
     * Works as a toggle: a second click on the same marker closes its card through
     * CloseCardClickListener, just as the card's close button does.
     */
    override fun onClick(v: View) {
        if (llCard.visibility == View.VISIBLE) {
            CloseCardClickListener(llCard).onClick(v)
            return
        }
        // hideCards runs before this card is made visible, so this card ends up open even if
        // hideCards closes every card.
        fragment.hideCards()
        llCard.visibility = View.VISIBLE
        llCard.isClickable = true
        // Raises the marker view, card included, above neighbouring markers that overlap it.
        markerView.bringToFront()
        // The icon shows whether this very exhibit is the one playing: the animated playgif if so,
        // the static play icon if it is paused or another track is current.
        if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == exhibit.exhibit_id) {
            Glide.with(fragment._mActivity).load(R.drawable.playgif).into(ivPlay)
        } else {
            Glide.with(fragment._mActivity).load(R.mipmap.ic_gif_play).into(ivPlay)
        }
    }
}

/**
 * Opens DetailActivity with this exhibit's id as EXHIBIT_ID.
 */
class CardDetailClickListener(private val exhibit: Exhibit, private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment._mActivity.startActivity<DetailActivity>("EXHIBIT_ID" to exhibit.exhibit_id)
    }
}

/**
 * The card's play area: pauses this exhibit's narration, or starts it.
 */
class CardPlayClickListener(private val exhibit: Exhibit, private val ivPlay: ImageView,
                            private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Pauses only when this same exhibit is current and playing. If another exhibit is
        // playing, or this one is paused, it shows this exhibit's name in tvNowPlayName and plays
        // its audio.
        if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == exhibit.exhibit_id) {
            HDExoPlayer.pause()
        } else {
            fragment.tvNowPlayName.text = String.format(fragment.getString(R.string.map_now_play), exhibit.exhibit_name)
            // The track id is set before play, so the isPlaying check above matches this exhibit
            // on the next click.
            HDExoPlayer.setCurrentTrackId(exhibit.exhibit_id)
            HDExoPlayer.play(exhibit.audio)
            Glide.with(fragment._mActivity).load(R.drawable.playgif).into(ivPlay)
        }
    }
}

/**
 * Uses INVISIBLE, so the card keeps its layout space, and turns off clicks so the hidden card
 * cannot take touches.
 */
class CloseCardClickListener(private val llCard: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View) {
        llCard.visibility = View.INVISIBLE
        llCard.isClickable = false
    }
}

/**
 * A list row's music button: pauses this row's narration, or starts it; then refreshes the list.
 */
class PlayClickListener(private val adapter: MapFragment.MapExhibitAdapter, private val exhibit: Exhibit,
                        private val helper: BaseViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == exhibit.exhibit_id) {
            HDExoPlayer.pause()
        } else {
            HDExoPlayer.setCurrentTrackId(exhibit.exhibit_id)
            HDExoPlayer.play(exhibit.audio)
        }
        // Redraws every row, not just this one, because starting one exhibit also changes the
        // state of the row that was playing before.
        adapter.notifyDataSetChanged()
    }
}
