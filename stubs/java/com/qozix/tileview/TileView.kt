// Stand-in for TileView: ZoomPanLayout with a tile layer (nearest detail level) and a marker layer.
package com.qozix.tileview

import android.content.Context
import android.graphics.*
import android.view.*
import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.tiles.Tile
import com.qozix.tileview.widgets.ZoomPanLayout
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil

private val executor = Executors.newFixedThreadPool(2)

class TileView(context: Context) : ZoomPanLayout(context) {
    private class Anchor(val x: Double, val y: Double, val ax: Float, val ay: Float) : ViewGroup.LayoutParams(-2, -2)

    private val levels = ArrayList<Pair<Float, String>>()
    private var provider: BitmapProvider? = null
    private val cache = Collections.synchronizedMap(HashMap<String, Bitmap?>())
    private val requested = HashSet<String>()
    private val tileLayer = TileLayer(context)
    private val markerLayer = MarkerLayer(context)

    init {
        super.addView(tileLayer, 0)
        super.addView(markerLayer, 1)
    }

    override fun addView(child: View, index: Int) {
        val top = indexOfChild(markerLayer)
        super.addView(child, if (index < 0 || index > top) top else index)
    }

    fun addMarker(view: View, x: Double, y: Double, anchorX: Float, anchorY: Float): View {
        markerLayer.addView(view, Anchor(x, y, anchorX, anchorY))
        return view
    }

    fun removeMarker(view: View) = markerLayer.removeView(view)

    fun addDetailLevel(scale: Float, pattern: String) {
        levels.add(Pair(scale, pattern))
        tileLayer.invalidate()
    }

    fun setBitmapProvider(provider: BitmapProvider) {
        this.provider = provider
        tileLayer.invalidate()
    }

    override fun onScaleChanged() {
        tileLayer.invalidate()
        markerLayer.requestLayout()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        tileLayer.invalidate()
    }

    private inner class TileLayer(c: Context) : View(c) {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val rect = RectF()

        override fun onDraw(canvas: Canvas) {
            val v = this@TileView
            val (d, pattern) = levels.minByOrNull { abs(it.first - v.scale) } ?: return
            val k = v.scale / d
            // Tiles here are always 256 pixels at their level, while the library's addDetailLevel
            // can also take a tile width and height.
            val size = 256 * k
            val lastC = minOf(((v.scrollX + v.width) / size).toInt(), ceil(baseWidth * d / 256.0).toInt() - 1)
            val lastR = minOf(((v.scrollY + v.height) / size).toInt(), ceil(baseHeight * d / 256.0).toInt() - 1)
            for (r in (v.scrollY / size).toInt()..lastR) for (c in (v.scrollX / size).toInt()..lastC) {
                val key = "$pattern $c $r"
                if (cache.containsKey(key)) {
                    val b = cache[key] ?: continue
                    rect.set(c * size, r * size, c * size + b.width * k, r * size + b.height * k)
                    canvas.drawBitmap(b, null, rect, paint)
                } else {
                    val p = provider ?: return
                    if (requested.add(key)) executor.execute {
                        cache[key] = try { p.getBitmap(Tile(c, r, pattern), context) } catch (e: Exception) { null }
                        postInvalidate()
                    }
                }
            }
        }
    }

    private inner class MarkerLayer(c: Context) : ViewGroup(c) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            for (i in 0 until childCount) getChildAt(i).measure(0, 0) // UNSPECIFIED
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val s = this@TileView.scale
            for (i in 0 until childCount) {
                val m = getChildAt(i)
                val p = m.layoutParams as? Anchor ?: continue
                val x = (p.x * s + p.ax * m.measuredWidth).toInt()
                val y = (p.y * s + p.ay * m.measuredHeight).toInt()
                m.layout(x, y, x + m.measuredWidth, y + m.measuredHeight)
            }
        }
    }
}
