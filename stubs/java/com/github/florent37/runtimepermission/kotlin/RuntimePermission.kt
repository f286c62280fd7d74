// Stand-in for runtime-permission-kotlin (not served here): runs the block when every permission is granted, else asks for them.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

/**
 * Later grants never run the block, unlike the library.
 */
fun Fragment.askPermission(vararg permissions: String, acceptedBlock: () -> Unit) {
    if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
        acceptedBlock()
    } else {
        requestPermissions(permissions, 1)
    }
}
