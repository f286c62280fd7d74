/*
 * Test support: a local HTTP server that answers the museum API from fixed JSON, a base class that
 * resets shared state before each test and destroys kept activities after it, and helpers that
 * pump the main looper and flatten a view tree. TestServer starts and sets the museum.server
 * property on first access, and tests steer failures through fail.
 */
package com.calvonex.smart.kz.m

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calvonex.frame.hdplayer.HDExoPlayer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The museum server of the tests, on this machine; HttpManager is pointed at it.
 */
object TestServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    /**
     * The server fills this on its own thread while tests read it, hence a copy-on-write list;
     * each entry is the full request URI, query included.
     */
    val requests = CopyOnWriteArrayList<String>()
    /** "drop" cuts the connection; any other text is refused with that message. */
    var fail: String? = null

    /**
     * floor_id is map % 4, so map 4 gives floor 0; with audio false the audio field is empty,
     * otherwise it is url + id + ".wav", a source that AppTest registers.
     */
    private fun ex(id: Int, map: Int, audio: Boolean = true) = """{"exhibit_id":$id,"exhibit_name":"E$id","exhibit_list_app":"${url}i.png",
        "exhibit_icon1":"${url}i.png","content":"","audio":"${if (audio) "$url$id.wav" else ""}","map_id":$map,"x":1000,"y":750,
        "floor_id":${map % 4},"exhibition_name":"Bronze Hall"}"""

    /**
     * exhibit_count is the number of exhibits passed, so poi(107, 1) has a count of 0 and an empty
     * list.
     */
    private fun poi(n: Int, grade: Int, vararg ex: String) =
            """{"autonum":$n,"x":1000,"y":750,"show_grade":$grade,"exhibit_count":${ex.size},"exhibit":[${ex.joinToString()}]}"""

    private val routes = mapOf(
            "/api/exhibits" to """{"exhibition_intro":{"exhibition_name":"Bronze Hall","floor":"1F","exhibit_count":2,
                "intro_url":"${url}hall.html","exhibition_img":["${url}a.png"]},"list":[${ex(1, 2)},${ex(2, 4, false)}]}""",
            "/api/pois" to "[" + listOf(poi(101, 1, ex(1, 1)), poi(102, 1, ex(2, 1, false), ex(3, 1)), poi(103, 2, ex(4, 1)),
                    poi(104, 3, ex(5, 1)), poi(105, 1, ex(6, 2)), poi(106, 1, ex(7, 4)), poi(107, 1)).joinToString() + "]",
            "/api/maps" to (1..4).joinToString(",", "[", "]") { """{"map_id":$it,"width":2000,"height":1500}""" },
            "/api/services" to """[{"img":"${url}s.png","x":10,"y":10},{"img":"${url}s.png","x":20,"y":20}]""",
            "/api/roads" to """[{"road_img":"${url}r.png"}]""",
            "/api/visit" to "\"ok\"")

    init {
        System.setProperty("museum.server", url)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val data = routes[exchange.requestURI.path]
            // drop only affects known paths; an unknown path still gets its 404.
            if (data != null && fail == "drop") return@createContext exchange.close()
            val body = when {
                data == null -> ""
                fail != null -> """{"code":500,"msg":"$fail","data":null}"""
                else -> """{"code":0,"msg":"ok","data":$data}"""
            }.toByteArray()
            // A length of 0, as for the empty 404 body, makes HttpServer send the body chunked,
            // and closing the empty stream ends it.
            exchange.sendResponseHeaders(if (data == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }
}

abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<*>>()
    var player: MediaPlayer? = null

    @Before
    fun start() {
        // TestServer and HDExoPlayer are singletons, so everything a test may change on them is
        // reset here.
        TestServer.fail = null
        TestServer.requests.clear()
        HDExoPlayer.pause()
        HDExoPlayer.setCurrentTrackId(-1)
        // Registers audio for exhibits 1 to 7, each 200000 ms long with no preparation delay.
        for (id in 1..7) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${TestServer.url}$id.wav"),
                ShadowMediaPlayer.MediaInfo(200000, 0))
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
    }

    @After
    fun stop() {
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
    }

    fun <T : ActivityController<*>> T.kept(): T = also { controllers.add(it) }
}

/** Runs the main looper until cond holds, as answers come from other threads. */
fun waitFor(cond: () -> Boolean) {
    // Fails with "timed out" after 10 s; each round runs the tasks posted to the main looper, then
    // sleeps 10 ms so other threads can progress.
    val end = System.currentTimeMillis() + 10000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
