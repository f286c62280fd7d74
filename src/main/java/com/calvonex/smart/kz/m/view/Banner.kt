package com.calvonex.smart.kz.m.view

import android.content.Context
import android.util.AttributeSet

/**
 * The hall dialog's image banner.
 */
class Banner(context: Context, attrs: AttributeSet?) : com.youth.banner.Banner(context, attrs)
