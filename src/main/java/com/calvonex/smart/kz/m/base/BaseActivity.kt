/*
 * Base screen. It sets the subclass's layoutId as the content view and only then calls initData,
 * so initData can already find the layout's views.
 */
package com.calvonex.smart.kz.m.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    abstract val layoutId: Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initData()
    }
}
