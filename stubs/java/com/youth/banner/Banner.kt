// Stand-in for the youth Banner library (not served here): shows its images one at a time through an ImageLoader, moving on every delay.
package com.youth.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.youth.banner.loader.ImageLoader

open class Banner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * One ImageView is reused for every image, so unlike the library's ViewPager banner, nothing
     * can be swiped.
     */
    private val imageView = ImageView(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    private var images: List<*> = emptyList<Any>()
    private var imageLoader: ImageLoader? = null
    private var delayTime = 2000
    private var current = 0
    private val next = Runnable { show(current + 1) }

    /**
     * This stand-in draws no indicator, so the style and its gravity change nothing.
     */
    fun setBannerStyle(style: Int) = this

    fun setIndicatorGravity(gravity: Int) = this

    fun setDelayTime(delayTime: Int) = apply { this.delayTime = delayTime }

    fun setImages(images: List<*>) = apply { this.images = images }

    fun setImageLoader(imageLoader: ImageLoader) = apply { this.imageLoader = imageLoader }

    fun start() = apply { show(0) }

    private fun show(index: Int) {
        removeCallbacks(next)
        if (images.isEmpty()) return
        current = index % images.size
        imageLoader?.displayImage(context, images[current]!!, imageView)
        if (images.size > 1) postDelayed(next, delayTime.toLong())
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
