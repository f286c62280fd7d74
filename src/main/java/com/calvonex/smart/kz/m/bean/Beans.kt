/*
 * Gson-mapped data classes for the server's JSON replies. The property names match the JSON keys,
 * snake_case included, so renaming a property stops that field from being filled.
 */
package com.calvonex.smart.kz.m.bean

/**
 * Reply of the exhibit-list request: the hall's introduction plus its exhibits.
 */
data class ExhibitList(val exhibition_intro: ThemeBean, val list: List<ExhibitBean>)

/**
 * exhibition_img holds image URLs. intro_url is the page that describes the hall.
 */
data class ThemeBean(val exhibition_name: String, val floor: String, val exhibit_count: Int,
                     val intro_url: String, val exhibition_img: List<String>)

data class ExhibitBean(val exhibit_id: Int, val exhibit_name: String, val exhibit_list_app: String,
                       val floor_id: Int, val exhibition_name: String, val audio: String)

/**
 * autonum: the beacon number that stands for this map point.
 */
data class ExhibitPOI(val autonum: Int, val x: Double, val y: Double, val show_grade: Int,
                      val exhibit_count: Int, val exhibit: List<Exhibit>)

/**
 * One exhibit at a map point. NumChangeRunnable skips an exhibit whose audio is empty, and the
 * card and list play buttons pass audio to HDExoPlayer.play.
 */
data class Exhibit(val exhibit_id: Int, val exhibit_name: String, val exhibit_list_app: String,
                   val exhibit_icon1: String, val content: String, val audio: String, val map_id: Int,
                   val x: Double, val y: Double)

/**
 * map_id identifies one floor map. FloorConvertListener treats map_id 4 as the outdoor floor.
 */
data class MapInfo(val map_id: Int, val width: Double, val height: Double)

/**
 * A service-point icon image placed at x, y on a floor map.
 */
data class MapService(val img: String, val x: Double, val y: Double)

data class MapRoad(val road_img: String)
