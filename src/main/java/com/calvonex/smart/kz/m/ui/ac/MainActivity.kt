/*
 * Host screen that puts a MapFragment straight into the window's content view, with no layout of
 * its own.
 */
package com.calvonex.smart.kz.m.ui.ac

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.calvonex.smart.kz.m.ui.fg.MapFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the existing MapFragment, and adding another would stack a second map.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, MapFragment.newInstance()).commit()
        }
    }
}
