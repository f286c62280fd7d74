/*
 * Converts dp to pixels, rounding to the nearest pixel. Example: 190 dp at density 2 gives 380.5,
 * which truncates to 380 px.
 */
package com.calvonex.smart.kz.m.util

import android.content.Context

object Utils {
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
