// Stand-in for the maker's player library (not to be had here).
package com.calvonex.frame.hdplayer.util

object ControllerUtil {
    fun progressBarValue(duration: Long, position: Long): Int = if (duration <= 0) 0 else (position * 1000 / duration).toInt()
}
