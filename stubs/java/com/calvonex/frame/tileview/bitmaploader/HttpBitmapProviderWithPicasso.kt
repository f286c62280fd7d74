// Stand-in for the maker's Picasso tile loader (not to be had here).
package com.calvonex.frame.tileview.bitmaploader

import android.content.Context
import android.graphics.Bitmap
import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.tiles.Tile
import com.squareup.picasso.Picasso

class HttpBitmapProviderWithPicasso : BitmapProvider {
    override fun getBitmap(tile: Tile, context: Context): Bitmap? = try {
        Picasso.with(context).load(String.format(tile.data as String, tile.column, tile.row)).get()
    } catch (e: Exception) {
        null
    }
}
