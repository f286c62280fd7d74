/*
 * Screen opened from map cards and list rows with an EXHIBIT_ID extra. initData writes the detail
 * title string and that id into tvDetail.
 */
package com.calvonex.smart.kz.m.ui.ac

import com.calvonex.smart.kz.m.R
import com.calvonex.smart.kz.m.base.BaseActivity
import kotlinx.android.synthetic.main.activity_detail.*

/**
 * Exhibit detail; its content is not part of this code, it shows the EXHIBIT_ID it was given.
 */
class DetailActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_detail

    override fun initData() {
        // A missing extra reads as 0. Id 3, for example, shows the title, a space and 3.
        tvDetail.text = getString(R.string.title_detail) + " " + intent.getIntExtra("EXHIBIT_ID", 0)
    }
}
