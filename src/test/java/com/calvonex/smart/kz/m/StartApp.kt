/*
 * Smoke test that builds the map screen, then hall 1's exhibits screen, waits until each shows
 * enough visible text and prints it; only a waitFor timeout can fail it.
 */
package com.calvonex.smart.kz.m

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.calvonex.smart.kz.m.ui.ac.ExhibitsActivity
import com.calvonex.smart.kz.m.ui.ac.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun show(title: String, screen: Activity, count: Int) {
        // A lambda, so every call walks the view tree again and sees texts that are filled in
        // after the server answers.
        val texts = { screen.window.decorView.all().filter { it.isShown && it is TextView && it.text.isNotBlank() }.map { (it as TextView).text } }
        waitFor { texts().size >= count }
        println(title + ": " + texts().joinToString(" | "))
    }

    @Test
    fun start() {
        show("Map", Robolectric.buildActivity(MainActivity::class.java).setup().get(), 8)
        val intent = Intent(RuntimeEnvironment.getApplication(), ExhibitsActivity::class.java).putExtra("EXHIBITIONID", 1)
        show("Exhibits of hall 1", Robolectric.buildActivity(ExhibitsActivity::class.java, intent).setup().get(), 5)
    }
}
