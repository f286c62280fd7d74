// Stand-in for TileView's Tile: column, row and the detail level's URL pattern (two %d).
package com.qozix.tileview.tiles

class Tile(val column: Int, val row: Int, val data: Any)
