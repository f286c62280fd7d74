// Stand-in for BaseRecyclerViewAdapterHelper's view holder (not served here).
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Finds the view with findViewById on every call, while the library's holder caches each view
     * it finds by id.
     */
    fun <T : View> getView(id: Int): T = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?): BaseViewHolder {
        getView<TextView>(id).text = text
        return this
    }
}
