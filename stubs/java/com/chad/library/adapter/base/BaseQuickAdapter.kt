// Stand-in for BaseRecyclerViewAdapterHelper's adapter (not served here): one row layout, bound by convert.
package com.chad.library.adapter.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int) : RecyclerView.Adapter<K>() {
    protected lateinit var mContext: Context
    private var data: List<T> = emptyList()
    private var onItemClick: ((BaseQuickAdapter<*, *>, View, Int) -> Unit)? = null

    protected abstract fun convert(helper: K, item: T)

    fun setNewData(data: List<T>?) {
        this.data = data ?: emptyList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (adapter: BaseQuickAdapter<*, *>, view: View, position: Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        // The library builds a holder of the subclass type K by reflection, but this stub always
        // builds a plain BaseViewHolder.
        val holder = BaseViewHolder(LayoutInflater.from(mContext).inflate(layoutResId, parent, false))
        holder.itemView.setOnClickListener { v ->
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(this, v, holder.adapterPosition)
        }
        @Suppress("UNCHECKED_CAST")
        return holder as K
    }

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])
}
