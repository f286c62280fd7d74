// Stand-in for TileView's ZoomPanLayout (library not served here): a ViewGroup that pans and pinch-zooms.
package com.qozix.tileview.widgets

import android.content.Context
import android.view.*
import com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination

open class ZoomPanLayout(context: Context) : ViewGroup(context) {
    enum class MinimumScaleMode { FILL, FIT, NONE }

    interface ZoomPanListener {
        enum class Origination { DRAG, FLING, PINCH }
        fun onPanBegin(x: Int, y: Int, origin: Origination?)
        fun onPanUpdate(x: Int, y: Int, origin: Origination?)
        fun onPanEnd(x: Int, y: Int, origin: Origination?)
        fun onZoomBegin(scale: Float, origin: Origination?)
        fun onZoomUpdate(scale: Float, origin: Origination?)
        fun onZoomEnd(scale: Float, origin: Origination?)
    }

    private val listeners = ArrayList<ZoomPanListener>()
    protected var baseWidth = 0
    protected var baseHeight = 0
    private var minScale = 0.01f
    private var maxScale = 100f
    private var current = 1f
    private var panning = false

    var scale: Float
        get() = current
        set(value) = applyScale(value, null, width / 2f, height / 2f)

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            listeners.forEach { it.onZoomBegin(current, Origination.PINCH) }
            return true
        }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            applyScale(current * d.scaleFactor, Origination.PINCH, d.focusX, d.focusY)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            listeners.forEach { it.onZoomEnd(current, Origination.PINCH) }
        }
    })

    /**
     * Only drags pan here; the library's layout also flings and zooms on a double tap, so FLING is
     * never reported.
     */
    private val panner = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!panning) listeners.forEach { it.onPanBegin(scrollX, scrollY, Origination.DRAG) }
            panning = true
            scrollBy(dx.toInt(), dy.toInt())
            listeners.forEach { it.onPanUpdate(scrollX, scrollY, Origination.DRAG) }
            return true
        }
    })

    /** Only NONE is used: the scale limits alone bound the scale. */
    fun setMinimumScaleMode(mode: MinimumScaleMode) {}

    fun addZoomPanListener(l: ZoomPanListener) {
        listeners.add(l)
    }

    open fun setSize(width: Int, height: Int) {
        baseWidth = width
        baseHeight = height
        requestLayout()
    }

    fun setScaleLimits(min: Float, max: Float) {
        minScale = min
        maxScale = max
        scale = current
    }

    // Keeps view point (fx, fy) over the same content point.
    private fun applyScale(value: Float, origin: Origination?, fx: Float, fy: Float) {
        val s = value.coerceIn(minScale, maxScale)
        if (s == current) return
        val r = s / current
        current = s
        listeners.forEach { it.onZoomUpdate(s, origin) }
        scrollTo(((scrollX + fx) * r - fx).toInt(), ((scrollY + fy) * r - fy).toInt())
        onScaleChanged()
        requestLayout()
        invalidate()
    }

    protected open fun onScaleChanged() {}

    protected val scaledWidth get() = (baseWidth * current).toInt()
    protected val scaledHeight get() = (baseHeight * current).toInt()

    fun scrollToAndCenter(x: Double, y: Double) {
        scrollTo((x * current - width / 2.0).toInt(), (y * current - height / 2.0).toInt())
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x.coerceIn(0, maxOf(0, scaledWidth - width)), y.coerceIn(0, maxOf(0, scaledHeight - height)))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        panner.onTouchEvent(event)
        val a = event.actionMasked
        if (panning && (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)) {
            panning = false
            listeners.forEach { it.onPanEnd(scrollX, scrollY, Origination.DRAG) }
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        val w = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY)
        val h = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, scaledWidth, scaledHeight)
    }
}
