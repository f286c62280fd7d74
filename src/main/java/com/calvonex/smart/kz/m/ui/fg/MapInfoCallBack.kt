/*
 * Receives the floor list requested through HttpManager.mapList. On success it hands the list to
 * MapFragment; on failure it shows a toast.
 */
package com.calvonex.smart.kz.m.ui.fg

import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.bean.MapInfo
import com.calvonex.smart.kz.m.repository.callback.OnResultCallBack

import org.jetbrains.anko.toast

/**
 * Keeps the floor maps and shows floor 1, which gives the fragment its first TileView.
 */
class MapInfoCallBack(private val fragment: MapFragment) : OnResultCallBack<List<MapInfo>>() {
    override fun onSuccess(t: List<MapInfo>) {
        // Clears before adding, so a repeated request leaves one copy of each floor rather than
        // duplicates.
        fragment.mapList.clear()
        fragment.mapList.addAll(t)
        // Runs only after mapList has been refilled, so the floor switch sees the new list.
        fragment.toggleFloor(1)
    }

    override fun onError(code: Int, errorMsg: String) {
        // HttpSubscriber gives every IOException a message with this prefix, so this branch means
        // a network failure and shows the localized no-network text. Any other message, such as
        // the server's msg, is shown as it is.
        if (errorMsg.startsWith("网络")) {
            fragment._mActivity.toast(fragment.getString(R.string.search_no_net))
        } else {
            fragment._mActivity.toast(errorMsg)
        }
    }
}
