/*
 * Click handler that ignores every click, for views that need a listener set.
 */
package com.esri.indoors.fragment

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
