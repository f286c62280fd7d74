/*
 * Subclasses the youth Banner view under the app's own package. It declares only the two-argument
 * constructor that XML inflation uses.
 */
package com.calvonex.smart.kz.m.view

import android.content.Context
import android.util.AttributeSet

class Banner(context: Context, attrs: AttributeSet?) : com.youth.banner.Banner(context, attrs)
