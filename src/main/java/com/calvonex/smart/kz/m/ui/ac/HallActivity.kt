/*
 * Hall screen that only shows its layout, because initData does nothing.
 */
package com.calvonex.smart.kz.m.ui.ac

import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.base.BaseActivity

class HallActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_hall

    override fun initData() {}
}
