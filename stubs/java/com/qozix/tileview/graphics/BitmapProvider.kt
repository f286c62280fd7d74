// Stand-in for TileView's BitmapProvider: supplies one tile's bitmap, called off the main thread.
package com.qozix.tileview.graphics

import android.content.Context
import android.graphics.Bitmap
import com.qozix.tileview.tiles.Tile

interface BitmapProvider {
    fun getBitmap(tile: Tile, context: Context): Bitmap?
}
