/*
 * Shows a list of exhibits, either for one hall when the EXHIBITIONID extra is nonzero or for all
 * exhibits when it is zero, and lets each row play that exhibit's audio through the shared
 * HDExoPlayer. The player reports its state back as broadcasts, which PlaybackStatus turns into
 * updates of the bottom bar (flTip, seekBar, ivGif, tvNowPlayName) and redraws of the rows. A
 * current track id of -1 is used throughout as "no track selected". initData registers the
 * broadcast receiver and the call-state listener, and onDestroy removes both, then stops playback
 * and clears the track id.
 */
package com.calvonex.smart.kz.m.ui.ac

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.widget.LinearLayoutManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.frame.hdplayer.util.ControllerUtil
import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.base.BaseActivity
import com.calvonex.smart.kz.m.bean.ExhibitBean
import com.calvonex.smart.kz.m.bean.ExhibitList
import com.calvonex.smart.kz.m.bean.ThemeBean
import com.calvonex.smart.kz.m.repository.HttpManager
import com.calvonex.smart.kz.m.repository.callback.OnResultCallBack
import com.calvonex.smart.kz.m.repository.subscriber.HttpSubscriber
import com.calvonex.smart.kz.m.util.GlideApp
import com.calvonex.smart.kz.m.view.Banner
import com.othershe.nicedialog.BaseNiceDialog
import com.othershe.nicedialog.NiceDialog
import com.othershe.nicedialog.ViewConvertListener
import com.othershe.nicedialog.ViewHolder
import com.youth.banner.loader.ImageLoader

import kotlinx.android.synthetic.main.activity_exhibits.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ExhibitsActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_exhibits

    /**
     * Created on first use, which is in initData when it is attached to the RecyclerView.
     */
    private val adapter by lazy {
        ExhibitAdapter()
    }

    /**
     * Set to the row's adapter position when that row's play button starts a track.
     */
    var selectionPosition = -1

    /**
     * True while the user holds the seek thumb, so that position broadcasts do not move the thumb
     * under their finger.
     */
    private var dragging = false

    override fun initData() {
        ivLeft.setOnClickListener({ finish() })
        // A nonzero hall id swaps in the hall-detail icon, but its click handler is attached only
        // after the list loads in getData.
        if (intent.getIntExtra("EXHIBITIONID", 0) != 0) {
            ivRight.setImageResource(R.mipmap.ic_hall_detail)
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        getData()

        // Toggles the bottom bar between play and pause; it resumes only if a track was chosen,
        // and redraws the rows so their icons match.
        flTip.setOnClickListener {
            if (HDExoPlayer.isPlaying()) {
                HDExoPlayer.pause()
            } else {
                if (HDExoPlayer.getCurrentTrackId() != -1) {
                    HDExoPlayer.play()
                }
            }
            adapter.notifyDataSetChanged()
        }

        // Closing the bar stops playback and clears the track id, so no row shows a pause icon
        // after the redraw.
        ivPlayClose.setOnClickListener {
            flTip.visibility = View.GONE
            HDExoPlayer.pause()
            HDExoPlayer.setCurrentTrackId(-1)
            seekBar.progress = 0
            adapter.notifyDataSetChanged()
        }

        // The bar runs from 0 to 1000; on release the position is scaled back, e.g. progress 250
        // with duration 200000 seeks to 250 * 200000 / 1000 = 50000.
        seekBar.max = 1000
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                dragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                dragging = false
                HDExoPlayer.seekTo(this@ExhibitsActivity.seekBar.progress * HDExoPlayer.getDuration() / 1000)
            }
        })

        initPlaybackStatus()
        registerPhoneStateListener()
    }

    /**
     *      播放状态监听回调
     */
    private fun initPlaybackStatus() {
        // Each action listed here has a matching branch in PlaybackStatus.onReceive.
        val filter = IntentFilter()
        filter.addAction("com.calvonex.player.listener.changed")
        filter.addAction("com.calvonex.player.listener.buffering")
        filter.addAction("com.calvonex.player.listener.error")
        filter.addAction("com.calvonex.player.listener.completed")
        filter.addAction("com.calvonex.player.listener.play")
        filter.addAction("com.calvonex.player.listener.pause")
        mPlaybackStatus = PlaybackStatus()
        registerReceiver(mPlaybackStatus, filter)
    }

    /**
     *      电话状态监听
     */
    private fun registerPhoneStateListener() {
        // Must be paired with the LISTEN_NONE call in onDestroy, which uses the same listener
        // instance.
        val telephonyManager =
                this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(customPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Pauses playback when the phone rings; other call states are ignored, and playback is not
     * resumed after the call.
     */
    inner class CustomPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> if (HDExoPlayer.isPlaying()) {
                    HDExoPlayer.pause()
                }
            }
        }
    }

    /**
     * Assigned in initPlaybackStatus and unregistered in onDestroy.
     */
    private var mPlaybackStatus: PlaybackStatus? = null
    // Kept so onDestroy can stop the same listener.
    private val customPhoneStateListener = CustomPhoneStateListener()

    /**
     * Hides the bar if no track is selected on return, and reloads the list each time the screen
     * comes back.
     */
    override fun onResume() {
        super.onResume()
        if (HDExoPlayer.getCurrentTrackId() == -1) {
            flTip.visibility = View.GONE
        }
        getData()
    }

    /**
     * Handles the player's state broadcasts on the main thread and updates the bottom bar to
     * match.
     */
    inner class PlaybackStatus : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.calvonex.player.listener.changed" -> {
                    val duration = intent.extras.getLong("duration")
                    val currentPosition = intent.extras.getLong("position")
                    // Skipped while dragging, so the thumb stays where the user holds it until
                    // onStopTrackingTouch seeks.
                    if (!dragging) {
                        seekBar.progress = ControllerUtil.progressBarValue(duration, currentPosition)
                    }
                }
                "com.calvonex.player.listener.buffering" -> {

                }
                "com.calvonex.player.listener.error" -> {
                    toast(getString(R.string.play_fail))
                }
                "com.calvonex.player.listener.completed" -> {
                    // On completion the track id is reset to -1 and the bar is hidden, so the
                    // redraw shows play icons on every row.
                    HDExoPlayer.pause()
                    HDExoPlayer.setCurrentTrackId(-1)
                    seekBar.visibility = View.GONE
                    tvNowPlayName.visibility = View.GONE
                    ivGif.visibility = View.GONE
                    flTip.visibility = View.GONE
                    adapter.notifyDataSetChanged()
                }
                "com.calvonex.player.listener.play" -> {
                    // Any play event reveals the whole bar and starts the animated indicator.
                    flTip.visibility = View.VISIBLE
                    seekBar.visibility = View.VISIBLE
                    ivPlayClose.visibility = View.VISIBLE
                    tvNowPlayName.visibility = View.VISIBLE
                    ivGif.visibility = View.VISIBLE
                    Glide.with(this@ExhibitsActivity)
                            .load(R.drawable.playgif)
                            .into(ivGif)
                }
                "com.calvonex.player.listener.pause" -> {
                    // Pause keeps the bar visible and only swaps the animation for a still pause
                    // image.
                    Glide.with(this@ExhibitsActivity)
                            .load(R.mipmap.ic_gif_pause)
                            .into(ivGif)
                }
            }
        }
    }

    /**
     * Requests the exhibit list for the hall id from the intent, where 0 means all exhibits, and
     * ties the request to this activity's lifecycle.
     */
    private fun getData() {
        HttpManager.exhibitList(
                HttpSubscriber(object : OnResultCallBack<ExhibitList>() {
                    override fun onSuccess(t: ExhibitList) {
                        if (intent.getIntExtra("EXHIBITIONID", 0) != 0) {
                            // Only in hall mode does the response carry the hall introduction used
                            // for the title and the detail dialog.
                            ivRight.setOnClickListener { showHallDetail(t.exhibition_intro) }
                            tvTitle.text = t.exhibition_intro.exhibition_name
                        } else {
                            tvTitle.text = getString(R.string.main_ex)
                        }
                        adapter.setNewData(t.list)
                        // Clicking a row body opens DetailActivity for that exhibit; the play
                        // button in the row has its own handler in ExhibitAdapter.
                        adapter.setOnItemClickListener { _, _, i ->
                            tvNowPlayName.text = String.format(resources.getString(R.string.map_now_play), t.list[i].exhibit_name)
                            startActivity<DetailActivity>(
                                    "EXHIBIT_ID" to t.list[i].exhibit_id
                            )
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        // Errors whose message begins with the network prefix show the no-network
                        // string; any other message is shown as is.
                        if (errorMsg.startsWith("网络")) {
                            toast(getString(R.string.search_no_net))
                        } else {
                            toast(errorMsg)
                        }
                    }
                }, lifecycle),
                intent.getIntExtra("EXHIBITIONID", 0))
    }

    /**
     * Builds a dialog with the hall name, floor, exhibit count, a WebView loading intro_url and an
     * image banner; it closes only through ivCancel, because touches outside are disabled.
     */
    private fun showHallDetail(exhibitionIntro: ThemeBean) {
        val dialog = NiceDialog.init()
        dialog.setLayoutId(R.layout.dialog_hall_detail)
        dialog.setConvertListener(object : ViewConvertListener() {
            override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                holder.getView<ImageView>(R.id.ivCancel).setOnClickListener { dialog.dismiss() }
                holder.getView<TextView>(R.id.tvHallName).text = exhibitionIntro.exhibition_name
                holder.getView<TextView>(R.id.tvHallLocation).text = getString(R.string.hall_place) + "：" + exhibitionIntro.floor
                holder.getView<TextView>(R.id.tvHallAuto).text = getString(R.string.hall_num) + "：" + exhibitionIntro.exhibit_count
                holder.getView<WebView>(R.id.tvHallDes).loadUrl(exhibitionIntro.intro_url)
                initBanner(holder.getView<Banner>(R.id.banner), exhibitionIntro.exhibition_img)
            }

        })
        dialog.setOutCancel(false)
        dialog.setDimAmount(0.7f)
        dialog.show(supportFragmentManager)
    }

    /**
     * Style, indicator gravity and the 5000 delay are passed straight to the banner library, and
     * BannerImageLoader draws each image.
     */
    fun initBanner(banner: Banner, exhibition_img: List<String>) {
        banner.setBannerStyle(1)
                .setIndicatorGravity(7)
                .setDelayTime(5000)
                .setImages(exhibition_img)
                .setImageLoader(BannerImageLoader())
                .start()
    }

    inner class BannerImageLoader : ImageLoader() {
        /**
         * Paths must be Strings, as the exhibition_img URLs are; failed or pending loads show the
         * default banner image.
         */
        override fun displayImage(context: Context, path: Any, imageView: ImageView) {
            GlideApp.with(this@ExhibitsActivity)
                    .load(path as String)
                    .placeholder(R.mipmap.ic_default_banner)
                    .error(R.mipmap.ic_default_banner)
                    .centerCrop()
                    .into(imageView)
        }

    }

    /**
     * Binds one exhibit per row, and reads the global player state so that only the row whose
     * exhibit_id matches the playing track shows a pause icon.
     */
    inner class ExhibitAdapter : BaseQuickAdapter<ExhibitBean, BaseViewHolder>(R.layout.item_rv_exhibit) {
        override fun convert(holder: BaseViewHolder, item: ExhibitBean) {
            GlideApp.with(mContext)
                    .load(item.exhibit_list_app)
                    .placeholder(R.mipmap.ic_default_detail)
                    .error(R.mipmap.ic_default_detail)
                    .centerCrop()
                    .into(holder.getView<ImageView>(R.id.ivTop))
            holder.setText(R.id.tvTitle, item.exhibit_name)
            // Floor 0 is labelled outdoor; any other floor shows as its number, e.g. floor 3 in
            // hall A gives "3F A".
            if (item.floor_id == 0) {
                holder.setText(R.id.tvPlace, getString(R.string.outdoor) + " " + item.exhibition_name)
            } else {
                holder.setText(R.id.tvPlace, item.floor_id.toString() + "F " + item.exhibition_name)
            }

            // Exhibits with an empty audio string get no play button.
            if (item.audio.isEmpty()) {
                holder.getView<ImageView>(R.id.ivListPlay).visibility = View.GONE
            } else {
                holder.getView<ImageView>(R.id.ivListPlay).visibility = View.VISIBLE
            }
            if (HDExoPlayer.isPlaying()
                    && HDExoPlayer.getCurrentTrackId() == item.exhibit_id) {
                holder.getView<ImageView>(R.id.ivListPlay).setImageResource(R.mipmap.ic_list_pause)
            } else {
                holder.getView<ImageView>(R.id.ivListPlay).setImageResource(R.mipmap.ic_list_play)
            }

            // Toggles playback of this exhibit's audio track
            holder.getView<ImageView>(R.id.ivListPlay).setOnClickListener {
                // A second tap on the playing row pauses it; a tap on any other row switches the
                // player to that exhibit's audio and updates the now-playing name.
                if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == item.exhibit_id) {
                    HDExoPlayer.pause()
                } else {
                    selectionPosition = holder.adapterPosition
                    tvNowPlayName.text = String.format(resources.getString(R.string.map_now_play), item.exhibit_name)
                    HDExoPlayer.setCurrentTrackId(item.exhibit_id)
                    HDExoPlayer.play(item.audio)
                }
                // All rows are redrawn, because the previously playing row must also return to its
                // play icon.
                notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registrations made in initData, then pauses and clears the track id so the
        // next screen starts with nothing selected.
        unregisterReceiver(mPlaybackStatus)
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(customPhoneStateListener, PhoneStateListener.LISTEN_NONE)
        HDExoPlayer.pause()
        HDExoPlayer.setCurrentTrackId(-1)
    }
}
