// Stand-in for the NiceDialog library (not served here): a dialog that shows a layout and hands its views to a ViewConvertListener.
package com.othershe.nicedialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class BaseNiceDialog : DialogFragment() {
    private var layoutId = 0
    private var convertListener: ViewConvertListener? = null
    private var dimAmount = 0.5f

    fun setLayoutId(layoutId: Int) = apply { this.layoutId = layoutId }

    fun setConvertListener(listener: ViewConvertListener) = apply { convertListener = listener }

    fun setOutCancel(outCancel: Boolean) = apply { isCancelable = outCancel }

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    fun show(manager: FragmentManager?) = apply { show(manager!!, javaClass.name) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(layoutId, container, false).also { convertListener?.convertView(ViewHolder(it), this) }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setDimAmount(dimAmount)
    }
}

class NiceDialog : BaseNiceDialog() {
    companion object {
        fun init() = NiceDialog()
    }
}

abstract class ViewConvertListener {
    abstract fun convertView(holder: ViewHolder, dialog: BaseNiceDialog)
}

/**
 * Only getView is offered; the library's ViewHolder also has helpers such as setText and
 * setOnClickListener.
 */
class ViewHolder(private val view: View) {
    fun <T : View> getView(id: Int): T = view.findViewById(id)
}
