/*
 * Subclasses supply a layout id and an initData hook. The lifecycle overrides here call them in a
 * fixed order: attach stores the host, onCreateView inflates the layout, onViewCreated runs
 * initData, and every later resume or pause calls the visibility hooks.
 */
package com.calvonex.smart.kz.m.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates the fragment's layout and runs initData once the view exists. onSupportVisible and
 * onSupportInvisible follow the fragment being shown (resumed and not hidden) and paused.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Set in onAttach from the attaching context, so it is available from then on. Reading it
     * before attach throws, because it is lateinit.
     */
    lateinit var _mActivity: FragmentActivity

    abstract fun getLayoutId(): Int

    abstract fun initData()

    open fun onSupportVisible() {}

    open fun onSupportInvisible() {}

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context is not a FragmentActivity.
        _mActivity = context as FragmentActivity
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment that resumes gets no onSupportVisible call, and onPause below skips it
        // the same way, so the two hooks stay paired.
        if (!isHidden) onSupportVisible()
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onSupportInvisible()
    }
}
