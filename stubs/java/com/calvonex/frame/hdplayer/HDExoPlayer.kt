// Stand-in for the maker's HDExoPlayer (not to be had here), on android.media.MediaPlayer. It broadcasts
// "com.calvonex.player.listener." + play, pause, buffering, completed and error, and every second while
// playing "changed" with the Long extras duration and position.
package com.calvonex.frame.hdplayer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

@SuppressLint("StaticFieldLeak")
object HDExoPlayer {
    private lateinit var context: Context
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playing = false
    private var trackId = -1

    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (!playing || !prepared) return
            send("changed") {
                putExtra("duration", p.duration.toLong())
                putExtra("position", p.currentPosition.toLong())
            }
            handler.postDelayed(this, 1000)
        }
    }

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun play(url: String) {
        player?.release()
        prepared = false
        playing = true
        player = MediaPlayer().apply {
            setOnPreparedListener {
                prepared = true
                if (playing) play()
            }
            setOnCompletionListener {
                playing = false
                send("completed")
            }
            setOnErrorListener { _, _, _ ->
                playing = false
                send("error")
                true
            }
            try {
                setDataSource(url)
                prepareAsync()
                send("buffering")
            } catch (e: Exception) {
                playing = false
                send("error")
            }
        }
    }

    fun play() {
        val p = player ?: return
        playing = true
        if (!prepared) return
        p.start()
        send("play")
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause() {
        if (!playing) return
        playing = false
        if (prepared) player?.pause()
        send("pause")
    }

    fun isPlaying(): Boolean = playing

    fun getDuration(): Long = if (prepared) player!!.duration.toLong() else 0

    fun seekTo(position: Long) {
        if (prepared) player?.seekTo(position.toInt())
    }

    fun getCurrentTrackId(): Int = trackId

    fun setCurrentTrackId(id: Int) {
        trackId = id
    }

    private fun send(what: String, extras: Intent.() -> Unit = {}) =
            context.sendBroadcast(Intent("com.calvonex.player.listener.$what").apply(extras))
}
