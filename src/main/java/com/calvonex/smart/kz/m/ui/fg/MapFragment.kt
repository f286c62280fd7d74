/*
 * Shows one floor of the venue as a zoomable tile map with exhibit markers, a pop-up exhibit list
 * and a playback bar that follows a shared audio player. initData wires the views, registers
 * PlaybackStatus for player broadcasts and calls getAllPoi, which fills allPoi and then requests
 * the floor list. toggleFloor builds a fresh TileView for the chosen floor, and addMarker places
 * markers filtered by zoomLevel and nowFloor, rebuilding them when the zoom band changes. Beacon
 * callbacks in onNumChange center the map on the matching POI, open its card, or ask to switch
 * floors. mapView is lateinit and only assigned in toggleFloor, so the route, service and beacon
 * paths need a floor to have been selected first.
 */
package com.calvonex.smart.kz.m.ui.fg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.calvonex.frame.hdplayer.util.ControllerUtil
import com.calvonex.frame.tileview.bitmaploader.HttpBitmapProviderWithPicasso
import com.calvonex.library.ble.BleManager
import com.calvonex.library.ble.observer.BleObserver
import com.calvonex.library.ble.observer.OnBleChangeListener
import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.base.BASE_URL_MAP
import com.calvonex.smart.kz.m.base.BaseFragment
import com.calvonex.smart.kz.m.bean.Exhibit
import com.calvonex.smart.kz.m.bean.ExhibitPOI
import com.calvonex.smart.kz.m.bean.MapInfo
import com.calvonex.smart.kz.m.bean.MapRoad
import com.calvonex.smart.kz.m.bean.MapService
import com.calvonex.smart.kz.m.factory.MyDefaultCalculateFactory
import com.calvonex.smart.kz.m.factory.MyDefaultConfigFactory
import com.calvonex.smart.kz.m.repository.HttpManager
import com.calvonex.smart.kz.m.repository.callback.OnResultCallBack
import com.calvonex.smart.kz.m.repository.subscriber.HttpSubscriber
import com.calvonex.smart.kz.m.ui.ac.DetailActivity
import com.calvonex.smart.kz.m.ui.ac.HallActivity
import com.calvonex.smart.kz.m.ui.ac.SearchActivity
import com.calvonex.smart.kz.m.util.GlideApp
import com.calvonex.smart.kz.m.util.SP
import com.calvonex.smart.kz.m.util.UserConfig
import com.calvonex.smart.kz.m.util.Utils
import com.othershe.nicedialog.NiceDialog
import com.qozix.tileview.TileView
import com.qozix.tileview.widgets.ZoomPanLayout
import com.skybeacon.sdk.locate.SKYBeacon
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_map.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class MapFragment : BaseFragment(), OnBleChangeListener {
    /**
     * Beacon list updates are ignored here; only onNumChange drives the map.
     */
    override fun onBeaconsChange(beacons: MutableList<SKYBeacon>?) {

    }

    /**
     * Replaced by a new TileView on every floor change, so markers and the route image always
     * belong to the current instance only.
     */
    private lateinit var mapView: TileView
    /**
     * Created once in initData and reused for every floor; it is added to mapView when the route
     * checkbox is on and removed when it is off.
     */
    lateinit var routeImg: ImageView
    /**
     * Rebuilt each time the fragment becomes visible and location and storage permissions are
     * granted.
     */
    private var manager: BleManager? = null
    //    值为1时为大地图，值为2时为中地图，值为3时为小地图
    private var zoomLevel = 1
    var floorStr = ""
    /**
     * Replaced as a whole by getAllPoi; addMarker and onNumChange read it on every rebuild and
     * beacon change.
     */
    var allPoi = mutableListOf<ExhibitPOI>()
    /**
     * Every view currently added to mapView as a marker, either exhibit markers or service icons,
     * so removeAllMarkers can detach them before a rebuild.
     */
    private var markerViews = mutableListOf<View>()
    private val adapter by lazy { MapExhibitAdapter() }
    /**
     * Floor id of the map on screen, -1 until the first toggleFloor; it filters markers by map_id
     * and is sent with the service and road requests.
     */
    private var nowFloor = -1
    /**
     * True while the user holds the seek bar, so progress broadcasts do not move the thumb under
     * their finger.
     */
    private var dragging = false

    var isShowRoute = false
    var isShowService = false
    /**
     * Last beacon number handled; a repeat of the same number is ignored, and -1 forces the next
     * call to run again.
     */
    private var lastNum = -1
    /**
     * Guards showFloorDialog so only one floor-switch dialog is shown at a time.
     */
    var showDialog = false
    /**
     * Set when a list row opens the detail screen, so onSupportInvisible keeps playing and
     * onSupportVisible refreshes icons instead of clearing the track; cleared again in
     * onSupportVisible.
     */
    private var isToDetail = false
    /**
     * When it holds a row index other than -1, playback completion refreshes that adapter row.
     */
    var selectionPosition = -1
    /**
     * Floor selections do nothing while this is empty; toggleFloor takes the first entry whose
     * map_id equals the floor.
     */
    var mapList = mutableListOf<MapInfo>()

    companion object {
        // Arguments bundle is empty; the fragment takes no parameters.
        fun newInstance(): MapFragment {
            val args = Bundle()
            val fragment = MapFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int =
            R.layout.fragment_map

    /**
     * Registered on the activity in initPlaybackStatus and unregistered in onDestroy.
     */
    private var mPlaybackStatus: PlaybackStatus? = null

    /**
     * Wires listeners before registering the receiver and before getAllPoi starts the request
     * chain that loads POIs and then map info.
     */
    override fun initData() {
        rvEx.layoutManager = LinearLayoutManager(_mActivity)
        rvEx.adapter = adapter
        routeImg = ImageView(_mActivity)

        Glide.with(_mActivity).load(R.drawable.playgif).into(ivGif)

        ivHall.setOnClickListener {
            _mActivity.startActivity<HallActivity>()
        }
        ivMAPSearch.setOnClickListener {
            _mActivity.startActivity<SearchActivity>()
        }

        // Closes the exhibit list overlay; the playback bar stays only while a track id is set, -1
        // meaning no track.
        vvBack.setOnClickListener {
            llListWithNum.visibility = View.GONE
            vvBack.visibility = View.GONE
            if (HDExoPlayer.getCurrentTrackId() == -1)
                flTip.visibility = View.GONE
        }

        // Fully stops playback: clearing the track id to -1 is what other handlers check to decide
        // the bar should stay hidden.
        ivPlayClose.setOnClickListener {
            flTip.visibility = View.GONE
            llListWithNum.visibility = View.GONE
            HDExoPlayer.pause()
            HDExoPlayer.setCurrentTrackId(-1)
            seekBar.progress = 0
        }

        // Toggles pause and play; play resumes only when a track is selected. Both the list rows
        // and the marker cards are refreshed so their icons match the new state.
        flTip.setOnClickListener {
            if (HDExoPlayer.isPlaying()) {
                HDExoPlayer.pause()
            } else {
                if (HDExoPlayer.getCurrentTrackId() != -1) {
                    HDExoPlayer.play()
                }
            }
            adapter.notifyDataSetChanged()
            // Service icons are plain ImageViews without card views, so card refresh is skipped
            // while they are shown.
            if (!isShowService)
                refreshCard()
        }

        // Needs mapView to exist; unchecking detaches the shared route image from the current map.
        cbRoute.setOnCheckedChangeListener { _, isChecked ->
            isShowRoute = isChecked
            if (isChecked) mapRoadList() else mapView.removeView(routeImg)
        }
        // Unchecking rebuilds exhibit markers for the current floor and zoom band, which also
        // removes the service icons.
        cbService.setOnCheckedChangeListener { _, isChecked ->
            isShowService = isChecked
            if (isChecked) showService() else addMarker()
        }

        // Progress is kept in thousandths of the track length.
        seekBar.max = 1000
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {}
            override fun onStartTrackingTouch(p0: SeekBar?) {
                dragging = true
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                dragging = false
                // Maps the thumb back to a position, for example duration 200000 at progress 250
                // gives 200000 * 250 / 1000 = 50000; multiplying before dividing keeps the integer
                // result exact.
                HDExoPlayer.seekTo(HDExoPlayer.getDuration() * seekBar.progress / 1000)
            }
        })
        // Each button clears the old map's children and loads its floor; the rbFloor0 button maps
        // to floor id 4.
        rgFloor.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rbFloor1 -> {
                    if (!mapList.isEmpty()) {
                        mapView.removeAllViews()
                        toggleFloor(1)
                    }
                }
                R.id.rbFloor2 -> {
                    if (!mapList.isEmpty()) {
                        mapView.removeAllViews()
                        toggleFloor(2)
                    }

                }
                R.id.rbFloor3 -> {
                    if (!mapList.isEmpty()) {
                        mapView.removeAllViews()
                        toggleFloor(3)
                    }
                }
                // rbFloor0 selects map_id 4, not 0.
                R.id.rbFloor0->{
                    if (!mapList.isEmpty()) {
                        mapView.removeAllViews()
                        toggleFloor(4)
                    }
                }
            }
        }

        initPlaybackStatus()
        getAllPoi()
    }

    /**
     * Translates player broadcast actions into updates of the playback bar, list rows and marker
     * cards.
     */
    inner class PlaybackStatus : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                "com.calvonex.player.listener.completed" -> {
                    // Completion clears the track id, so later clicks on the bar cannot resume the
                    // finished track.
                    HDExoPlayer.pause()
                    HDExoPlayer.setCurrentTrackId(-1)
                    pauseCard()
                    seekBar.visibility = View.GONE
                    tvNowPlayName.visibility = View.GONE
                    ivGif.visibility = View.GONE
                    // 播放完成
                    if (llListWithNum.visibility == View.VISIBLE) {
                        flTip.visibility = View.VISIBLE
                    } else {
                        flTip.visibility = View.GONE
                    }
                    if (selectionPosition != -1)
                        adapter.notifyItemChanged(selectionPosition)
                }
                "com.calvonex.player.listener.error" -> _mActivity.toast(getString(R.string.play_fail))
                "com.calvonex.player.listener.play" -> {
                    // Every play start records a visit for the current track id; addVisit returns
                    // at once when the user is not logged in.
                    addVisit(HDExoPlayer.getCurrentTrackId())
                    flTip.visibility = View.VISIBLE
                    seekBar.visibility = View.VISIBLE
                    ivPlayClose.visibility = View.VISIBLE
                    tvNowPlayName.visibility = View.VISIBLE
                    ivGif.visibility = View.VISIBLE
                    Glide.with(_mActivity).load(R.drawable.playgif).into(ivGif)
                    // 播放、开始播放
                }
                "com.calvonex.player.listener.buffering" -> {
                    // 正在缓冲
                }
                "com.calvonex.player.listener.pause" -> {
                    pauseCard()
                    Glide.with(_mActivity).load(R.mipmap.ic_gif_pause).into(ivGif)
                    // 暂停
                }
                "com.calvonex.player.listener.changed" -> {
                    // Position updates move the seek bar only when the user is not dragging it.
                    val duration = intent.getExtras().getLong("duration")
                    val position = intent.getExtras().getLong("position")
                    if (!dragging)
                        seekBar.progress = ControllerUtil.progressBarValue(duration, position)
                }
            }
        }
    }

    /**
     * Listens for six player actions; the receiver lives on the activity and must be unregistered
     * in onDestroy.
     */
    private fun initPlaybackStatus() {
        val filter = IntentFilter()
        filter.addAction("com.calvonex.player.listener.changed")
        filter.addAction("com.calvonex.player.listener.buffering")
        filter.addAction("com.calvonex.player.listener.error")
        filter.addAction("com.calvonex.player.listener.completed")
        filter.addAction("com.calvonex.player.listener.play")
        filter.addAction("com.calvonex.player.listener.pause")
        mPlaybackStatus = PlaybackStatus()
        _mActivity.registerReceiver(mPlaybackStatus, filter)
    }



    /**
     * 获取地图展馆
     */
    private fun getAllPoi() {
        // Replaces allPoi and only then requests map info, so floor loading that follows sees the
        // full POI list.
        HttpManager.reqExhibitsMapId(HttpSubscriber(object : OnResultCallBack<List<ExhibitPOI>>() {
            override fun onSuccess(t: List<ExhibitPOI>) {
                allPoi.clear()
                allPoi.addAll(t)
                getAllMapInfo()
            }

            override fun onError(code: Int, errorMsg: String) {
                // Messages with this prefix show the localized no-network text; any other message
                // is shown unchanged.
                if (errorMsg.startsWith("网络")) {
                    _mActivity.toast(getString(R.string.search_no_net))
                } else {
                    _mActivity.toast(errorMsg)
                }
            }
        }, lifecycle))
    }

    private fun getAllMapInfo() {
        // Second step of the startup chain, reached only after POIs loaded successfully.
        HttpManager.mapList(HttpSubscriber(MapInfoCallBack(this), lifecycle))
    }

    /**
     * Removes exhibit markers first, then adds one icon per service point of the current floor,
     * anchored at its center by the -0.5 offsets.
     */
    internal fun showService() {
        removeAllMarkers()
        HttpManager.mapServicePoint(HttpSubscriber(object : OnResultCallBack<List<MapService>>() {
            override fun onSuccess(t: List<MapService>) {
                t.forEach {
                    val view = ImageView(_mActivity)
                    // Icons bypass Picasso's memory cache, so each call reloads them.
                    Picasso.with(_mActivity).load(it.img).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(view)
                    mapView.addMarker(view, it.x, it.y,
                            -0.5f, -0.5f)
                    markerViews.add(view)
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                if (errorMsg.startsWith("网络")) {
                    _mActivity.toast(getString(R.string.search_no_net))
                } else {
                    _mActivity.toast(errorMsg)
                }
            }
        }, lifecycle), nowFloor)
    }

    /**
     * Only the first route returned is drawn; the image is inserted at child index 3 of the map.
     */
    internal fun mapRoadList() {
        HttpManager.mapRoadList(HttpSubscriber(object : OnResultCallBack<List<MapRoad>>() {
            override fun onSuccess(t: List<MapRoad>) {
                if (t.size > 0) {
                    Picasso.with(_mActivity).load(t[0].road_img)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(routeImg)
                }
                mapView.addView(routeImg, 3)
            }

            override fun onError(code: Int, errorMsg: String) {
                if (errorMsg.startsWith("网络")) {
                    _mActivity.toast(getString(R.string.search_no_net))
                } else {
                    _mActivity.toast(errorMsg)
                }
            }
        }, lifecycle), nowFloor)
    }

    /**
     * Rows of the exhibit list shown for a marker that groups several exhibits.
     */
    inner class MapExhibitAdapter : BaseQuickAdapter<Exhibit, BaseViewHolder>(R.layout.item_rv_map) {

        override fun convert(helper: BaseViewHolder, item: Exhibit) {
            // The vvD view is shown only on the first row.
            if (helper.getPosition() == 0) {
                helper.getView<View>(R.id.vvD).visibility = View.VISIBLE
            } else {
                helper.getView<View>(R.id.vvD).visibility = View.GONE
            }
            Glide.with(_mActivity).load(R.drawable.playred).into(helper.getView<ImageView>(R.id.ivListGif))
            GlideApp.with(mContext)
                    .load(item.exhibit_list_app)
                    .placeholder(R.mipmap.ic_default_banner)
                    .error(R.mipmap.ic_default_banner)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.ivExImg))
            // Exhibits without audio hide the music button and background and make the button
            // unclickable.
            if (item.audio.isEmpty()) {
                helper.getView<View>(R.id.vbg).visibility = View.GONE
                helper.getView<View>(R.id.ivMusic).visibility = View.GONE
                helper.getView<View>(R.id.ivMusic).isClickable = false
            } else {
                helper.getView<View>(R.id.vbg).visibility = View.VISIBLE
                helper.getView<View>(R.id.ivMusic).visibility = View.VISIBLE
                helper.getView<View>(R.id.ivMusic).isClickable = true
            }
            helper.setText(R.id.tvExTitle, item.exhibit_name)
            val ivMusic = helper.getView<ImageView>(R.id.ivMusic)
            // Only the row whose exhibit_id equals the playing track shows the pause icon and
            // animation; every other row, and all rows while paused, shows the play icon.
            if (HDExoPlayer.isPlaying()) {
                if (item.exhibit_id == HDExoPlayer.getCurrentTrackId()) {
                    ivMusic.setImageResource(R.mipmap.ic_map_pause)
                    helper.getView<ImageView>(R.id.ivListGif).visibility = View.VISIBLE
                } else {
                    ivMusic.setImageResource(R.mipmap.ic_map_play)
                    helper.getView<ImageView>(R.id.ivListGif).visibility = View.GONE
                }
            } else {
                ivMusic.setImageResource(R.mipmap.ic_map_play)
                helper.getView<ImageView>(R.id.ivListGif).visibility = View.GONE
            }
            ivMusic.setOnClickListener(
                    PlayClickListener(this, item, helper)
            )
        }
    }

    /**
     * Resets zoomLevel to 1 to match the 0.5 starting scale set below, and turns services off so
     * exhibit markers are shown on the new floor.
     */
    internal fun toggleFloor(floor: Int) {
        zoomLevel = 1
        if (isShowService) {
            cbService.isChecked = false
            removeAllMarkers()
        }
        // Re-selecting the floor on screen changes nothing beyond the resets above.
        if (nowFloor == floor) {
            return
        }
        // nowFloor is updated before the map lookup, so it holds the new floor even when no
        // MapInfo matches and the method returns.
        nowFloor = floor
        flMap.removeAllViews()
        mapView = TileView(_mActivity)

        if (mapList.filter { it.map_id == floor }.isEmpty())
            return
        val mapInfo = mapList.filter { it.map_id == floor }[0]
        val view = ImageView(_mActivity)
        // Full-floor image at child index 0, under the tiles, loaded from BASE_URL_MAP + floor +
        // "/img.png", for example ".../2/img.png" for floor 2.
        Picasso.with(_mActivity).load(BASE_URL_MAP + floor + "/img.png").into(view)
        mapView.addView(view, 0)
        //显示地图的大小
        mapView.setSize(mapInfo.width.toInt(), mapInfo.height.toInt())
        mapView.setScaleLimits(0.5f, 3.0f)

        // Four tile sets for scales 1, 0.5, 0.25 and 0.125; the two %d slots are filled with tile
        // coordinates by the tile provider.
        mapView.addDetailLevel(1f, BASE_URL_MAP + floor + "/1_1000_%d_%d.png")
        mapView.addDetailLevel(0.5f, BASE_URL_MAP + floor + "/1_500_%d_%d.png")
        mapView.addDetailLevel(0.25f, BASE_URL_MAP + floor + "/1_250_%d_%d.png")
        mapView.addDetailLevel(0.125f, BASE_URL_MAP + floor + "/1_125_%d_%d.png")
        mapView.setBitmapProvider(HttpBitmapProviderWithPicasso())
        mapView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.NONE)
        // Starting scale 0.5 is the lower scale limit and falls in zoom band 1.
        mapView.scale = 0.5f

        flMap.addView(mapView)
        // Unchecking the route box makes its listener detach the route image of the previous
        // floor.
        if (isShowRoute) {
            cbRoute.isChecked = false
        }
        addMarker()
        // 缩放时按级别重新添加标记
        mapView.addZoomPanListener(object : ZoomPanLayout.ZoomPanListener {
            override fun onPanBegin(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {}
            override fun onPanEnd(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {}
            override fun onPanUpdate(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {}
            override fun onZoomBegin(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {
            }

            override fun onZoomEnd(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {
            }

            // Zoom levels: scale below 1 is level 1, 1..2 is level 2, above 2 is level 3. The
            // zoomLevel check rebuilds markers only when the level changes. For example, zooming
            // from 0.9 to 1.1 rebuilds once, and 1.1 to 1.8 does not rebuild.
            override fun onZoomUpdate(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {
                if (scale < 1f && zoomLevel != 1) {
                    zoomLevel = 1
                    addMarker()
                } else if (scale in 1.0f..2.0f && zoomLevel != 2) {
                    zoomLevel = 2
                    addMarker()
                } else if (scale > 2.0f && zoomLevel != 3) {
                    zoomLevel = 3
                    addMarker()
                }

            }

        })
    }

    /**
     * Rebuilds exhibit markers from scratch: a POI appears only when it has at least one exhibit,
     * its first exhibit is on nowFloor and its show_grade is at most zoomLevel, so show_grade 2
     * appears in bands 2 and 3 but not band 1.
     */
    internal fun addMarker() {
        removeAllMarkers()
        allPoi.filter { it.show_grade <= zoomLevel }.filter { it.exhibit.size > 0 }.filter { it.exhibit[0].map_id == nowFloor }
                .forEach { exhibitPOI ->
                    val markerView = View.inflate(context, R.layout.marker_layout_map, null)
                    val ivMarker = markerView.findViewById<ImageView>(R.id.ivMarker)
                    val llCard = markerView.findViewById<LinearLayout>(R.id.llCard)
                    val ivClose = markerView.findViewById<ImageView>(R.id.ivCloseCard)
                    val ivPlay = markerView.findViewById<ImageView>(R.id.ivCardPlay)
                    markerView.findViewById<TextView>(R.id.tvExTitle).text = exhibitPOI.exhibit[0].exhibit_name
                    // A single exhibit shows its own icon, counts 2 to 5 use fixed images, and any
                    // other count, including 0 or above 5, uses the ic_marker9 image; all are
                    // scaled to 134 by 186.
                    when (exhibitPOI.exhibit_count) {
                        1 -> Picasso.with(_mActivity).load(exhibitPOI.exhibit[0].exhibit_icon1).
                                memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.mipmap.ic_marker_default)
                                .error(R.mipmap.ic_marker_default).resize(134, 186).into(ivMarker)
                        2 -> Picasso.with(_mActivity).load(R.mipmap.ic_marker2).resize(134, 186).into(ivMarker)
                        3 -> Picasso.with(_mActivity).load(R.mipmap.ic_marker3).resize(134, 186).into(ivMarker)
                        4 -> Picasso.with(_mActivity).load(R.mipmap.ic_marker4).resize(134, 186).into(ivMarker)
                        5 -> Picasso.with(_mActivity).load(R.mipmap.ic_marker5).resize(134, 186).into(ivMarker)
                        else -> Picasso.with(_mActivity).load(R.mipmap.ic_marker9).resize(134, 186).into(ivMarker)
                    }
                    // Groups of several exhibits open the list overlay on tap; a single exhibit
                    // gets an inline card built below.
                    if (exhibitPOI.exhibit_count > 1) {
                        ivMarker.setOnClickListener(MarkerClickListener(exhibitPOI, this))
                    } else {
                        val exhibit = exhibitPOI.exhibit[0]
                        val tvCardTitle = markerView.findViewById<TextView>(R.id.tvCardTitle)
                        val tvCardDes = markerView.findViewById<TextView>(R.id.tvCardDes)
                        val ivCard = markerView.findViewById<ImageView>(R.id.ivCard)

                        val ivPlayRL = markerView.findViewById<RelativeLayout>(R.id.ivRlPlay)
                        val rlDetail = markerView.findViewById<RelativeLayout>(R.id.rlDetail)

                        val tvNarration = markerView.findViewById<TextView>(R.id.tvJiangJie)
                        val tvDetail = markerView.findViewById<TextView>(R.id.tvXiangqing)

                        // A language value of 1 gets 12sp labels on the card; any other value gets
                        // 8sp.
                        if (SP.getLanguage() == 1) {
                            tvNarration.textSize = 12f
                            tvDetail.textSize = 12f
                        } else {
                            tvNarration.textSize = 8f
                            tvDetail.textSize = 8f
                        }
                        // The play icon depends on isEmpty while its container below uses
                        // isNullOrEmpty; both hide when audio is empty.
                        if (exhibit.audio.isEmpty()) {
                            ivPlay.visibility = View.GONE
                            ivPlay.isClickable = false
                        } else {
                            ivPlay.visibility = View.VISIBLE
                            ivPlay.isClickable = true
                        }
                        tvCardTitle.text = exhibit.exhibit_name
                        tvCardDes.text = exhibit.content
                        Picasso.with(_mActivity).load(exhibit.exhibit_list_app)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).placeholder(R.mipmap.ic_default_detail)
                                .error(R.mipmap.ic_default_detail).into(ivCard)
                        ivMarker.setOnClickListener(CardMarkerClickListener(markerView, llCard, exhibit, ivPlay, this))
                        rlDetail.setOnClickListener(CardDetailClickListener(exhibit, this))
                        ivClose.setOnClickListener(CloseCardClickListener(llCard))
                        // Only the card of the exhibit currently playing shows the animated icon;
                        // others show the static play image.
                        if (HDExoPlayer.isPlaying()) {
                            if (exhibit.exhibit_id == HDExoPlayer.getCurrentTrackId()) {
                                Glide.with(_mActivity).load(R.drawable.playgif).into(ivPlay)
                            } else {
                                Glide.with(_mActivity).load(R.mipmap.ic_gif_play).into(ivPlay)
                            }
                        } else {
                            Glide.with(_mActivity).load(R.mipmap.ic_gif_play).into(ivPlay)
                        }
                        if (exhibit.audio.isNullOrEmpty()) {
                            ivPlayRL.visibility = View.GONE
                        } else {
                            ivPlayRL.visibility = View.VISIBLE
                        }
                        ivPlayRL.setOnClickListener(CardPlayClickListener(exhibit, ivPlay, this))
                    }
                    // The POI is kept on the view so refreshCard and onNumChange can find a marker
                    // by POI.
                    markerView.tag = exhibitPOI
                    // Anchors center the marker horizontally and lift it by 80 percent of its
                    // height, so the lower part of the marker sits on the point.
                    mapView.addMarker(markerView, exhibitPOI.x, exhibitPOI.y,
                            -0.5f, -0.8f)
                    markerViews.add(markerView)
                }
    }

    //监测蓝牙变化
    override fun onNumChange(num: Int, rssi: Int, dis: Double) {
        // Beacons are ignored while service icons replace exhibit markers.
        if (isShowService)
            return

        if (lastNum == num) {
            return
        }
        lastNum = num
        // Only the first POI with this autonum is used, and only when it has at least one exhibit.
        if (allPoi.firstOrNull { it.autonum == num }?.exhibit?.isNotEmpty() == true) {
            // The POI must be on the floor on screen; otherwise the user is asked to switch
            // floors.
            if (allPoi.filter { it.autonum == num }[0].exhibit[0].map_id == nowFloor) {
                //地图处于小地图时，放大一次
                if (mapView.scale < 2.0) {
                    // 2.1 is just above the 2.0 band edge, so zoomLevel becomes 3 and markers of
                    // every show_grade up to 3 are added. lastNum is reset and the same number is
                    // replayed after 500 ms; that second pass finds scale 2.1, not below 2.0, and
                    // takes the card branch.
                    mapView.scale = 2.1f
                    mapView.scrollToAndCenter(allPoi.filter { it.autonum == num }[0].exhibit[0].x,
                            allPoi.filter { it.autonum == num }[0].exhibit[0].y)
                    zoomLevel = 3
                    addMarker()
                    lastNum = -1
                    mapView.postDelayed({
                        onNumChange(num, rssi, dis)
                    }, 500)
                } else {
                    //先将已经弹出来的卡片和播放条收起
                    markerViews.forEach {
                        if (it.tag != null && it.tag is ExhibitPOI) {
                            val tag = it.tag as ExhibitPOI
                            if (tag.autonum == num) {
                                mapView.scrollToAndCenter(tag.x, tag.y)
                                // Closes an open list overlay before the new marker opens its own
                                // card or list.
                                if (vvBack.visibility == View.VISIBLE) {
                                    vvBack.performClick()
                                }
                                // Playback stops when none of the POI's exhibits has audio, since
                                // nothing on the new card could be playing.
                                if (tag.exhibit.filter { it.audio.length > 0 }.isEmpty() && HDExoPlayer.isPlaying()) {
                                    ivPlayClose.performClick()
                                }
                                // Simulates a marker tap so the same listener opens the card or
                                // list as a manual tap would.
                                it.findViewById<ImageView>(R.id.ivMarker).performClick()
                                mapView.postDelayed(NumChangeRunnable(tag, it, this, num), 500)
                            }
                        }
                    }
                }
            } else {
                //切换地图楼层弹窗
                showFloorDialog(allPoi.filter { it.autonum == num }[0].exhibit[0].map_id)
            }
        }
    }

    /**
     * Hides every card and makes it unclickable, using the llCard view found inside each marker.
     */
    internal fun hideCards() {
        markerViews.forEach {
            it.findViewById<LinearLayout>(R.id.llCard).visibility = View.INVISIBLE
            it.findViewById<LinearLayout>(R.id.llCard).isClickable = false
        }
    }

    /**
     * Resets every card's play icon to the static image; skipped while services are shown because
     * service icons have no card views.
     */
    private fun pauseCard() {
        if (isShowService)
            return
        markerViews.forEach {
            Glide.with(_mActivity).load(R.mipmap.ic_gif_play).into(it.findViewById<ImageView>(R.id.ivCardPlay))
        }
    }

    /**
     * Resets all card icons first, then animates only the marker whose first exhibit is the track
     * currently playing.
     */
    private fun refreshCard() {
        markerViews.forEach {
            it.findViewById<ImageView>(R.id.ivCardPlay).setImageResource(R.mipmap.ic_gif_play)
            if (it.tag is ExhibitPOI) {
                val exhibitPOI = it.tag as ExhibitPOI
                if (HDExoPlayer.isPlaying() && HDExoPlayer.getCurrentTrackId() == exhibitPOI.exhibit[0].exhibit_id) {
                    Glide.with(_mActivity).load(R.drawable.playgif).into(it.findViewById<ImageView>(R.id.ivCardPlay))
                }
            }
        }
    }
    //复杂marker处理
    internal fun showList(exhibitPOI: ExhibitPOI) {
        // Opens the list overlay together with the playback bar, hiding the bar's track name,
        // animation and seek bar when no track is selected.
        flTip.visibility = View.VISIBLE
        llListWithNum.visibility = View.VISIBLE
        rvEx.visibility = View.VISIBLE
        vvBack.visibility = View.VISIBLE
        tvEXNum.text = String.format(_mActivity.resources.getString(R.string.map_count), exhibitPOI.exhibit_count.toString())
        if (HDExoPlayer.getCurrentTrackId() == -1) {
            tvNowPlayName.visibility = View.GONE
            ivGif.visibility = View.GONE
            seekBar.visibility = View.GONE
        }
        // Exactly two exhibits get a 190dp list; any other count gets 260dp.
        if (exhibitPOI.exhibit.size == 2) {
            llrv.layoutParams.height = Utils.dip2px(_mActivity, 190f)
        } else {
            llrv.layoutParams.height = Utils.dip2px(_mActivity, 260f)
        }
        // The list shows this POI's exhibits; the click listener below is replaced on each call
        // and reads from this POI.
        adapter.setNewData(exhibitPOI.exhibit)
        adapter.notifyDataSetChanged()
        // A row without audio stops playback and hides the bar details; a row with audio only sets
        // the now-playing label. In both cases isToDetail is set before opening the detail screen
        // so leaving does not stop audio.
        adapter.setOnItemClickListener { adapter, view, position ->
            val audio = exhibitPOI.exhibit[position].audio
            if (audio.isNullOrEmpty()) {
                if (HDExoPlayer.isPlaying()) {
                    HDExoPlayer.pause()
                    HDExoPlayer.setCurrentTrackId(-1)
                } else {
                    HDExoPlayer.setCurrentTrackId(-1)
                }
                tvNowPlayName.visibility = View.GONE
                ivGif.visibility = View.GONE
                seekBar.visibility = View.GONE
            } else {
                tvNowPlayName.text = String.format(_mActivity.resources.getString(R.string.map_now_play),
                        exhibitPOI.exhibit[position].exhibit_name)
            }
            isToDetail = true
            _mActivity.startActivity<DetailActivity>("EXHIBIT_ID" to exhibitPOI.exhibit[position].exhibit_id)
        }
    }

    /**
     * Refreshes row icons when a started activity returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        adapter.notifyDataSetChanged()
    }

    /**
     * Detaches every tracked marker from the current mapView and empties the list, so rebuilds
     * never leave duplicates.
     */
    private fun removeAllMarkers() {
        markerViews.forEach {
            mapView.removeMarker(it)
        }
        markerViews.clear()
    }

    /**
     * num is the map_id of the floor the beacon was found on; the dialog cannot be closed by
     * tapping outside it.
     */
    private fun showFloorDialog(num: Int) {
        if (showDialog) return
        showDialog = true
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_change_floor)
                .setConvertListener(FloorConvertListener(this, num))
                .setOutCancel(false)
                .setDimAmount(0.7f)
                .show(fragmentManager)
    }

    /**
     * Results and errors are ignored; nothing is sent for a guest user.
     */
    private fun addVisit(exhibitId: Int) {
        if (!UserConfig.isLogin())
            return
        HttpManager.visitExhibit(HttpSubscriber(object : OnResultCallBack<String>() {
            override fun onSuccess(t: String) {}

            override fun onError(code: Int, errorMsg: String) {}
        }, lifecycle), exhibitId)
    }

    /**
     * Coming back from the detail screen keeps the track and refreshes icons; any other return
     * clears the track and hides the bar.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if(isToDetail){
            adapter.notifyDataSetChanged()
            if(!isShowService)
                refreshCard()
        }else{
            HDExoPlayer.setCurrentTrackId(-1)
            flTip.visibility = View.GONE
        }
        if(HDExoPlayer.getCurrentTrackId() == -1){
            flTip.visibility = View.GONE
        }
        // After a detail visit, the bar reappears whenever the list overlay is still open.
        if(isToDetail){
            if(llListWithNum.visibility == View.VISIBLE)
                flTip.visibility = View.VISIBLE
        }
        isToDetail = false
        // Paired with the unregister in onSupportInvisible, so beacon callbacks only arrive while
        // the fragment is visible.
        BleObserver.registerBleChangeListener(this)
        // The BLE manager is created only inside the grant callback.
        askPermission("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE") {
            manager = BleManager(_mActivity, 5000, 2000, false,
                    MyDefaultConfigFactory(true),
                    MyDefaultCalculateFactory(true))
        }
    }

    /**
     * Leaving for anything but the detail screen stops playback and closes the overlay, list and
     * bar.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        if (!isToDetail) {
            HDExoPlayer.pause()
            HDExoPlayer.setCurrentTrackId(-1)
            flTip.visibility = View.GONE
            llListWithNum.visibility = View.GONE
            vvBack.visibility = View.GONE
        }
        BleObserver.unregisterBleChangeListener(this)
    }

    /**
     * Unregisters the receiver registered in initPlaybackStatus and stops any track still playing.
     */
    override fun onDestroy() {
        super.onDestroy()
        _mActivity.unregisterReceiver(mPlaybackStatus)
        if (HDExoPlayer.isPlaying()) {
            HDExoPlayer.pause()
            HDExoPlayer.setCurrentTrackId(-1)
        }
    }
}
