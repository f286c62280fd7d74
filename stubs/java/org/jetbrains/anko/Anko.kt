// Stand-in for the two Anko helpers that the app calls (Anko is not served here).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // Anko keeps each extra's type; here non-Int values become strings.
    params.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value?.toString()) }
    startActivity(intent)
}

fun Context.toast(text: CharSequence): Toast = Toast.makeText(this, text, Toast.LENGTH_SHORT).apply { show() }
