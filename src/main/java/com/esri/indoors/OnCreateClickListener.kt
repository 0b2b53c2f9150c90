/*
 * Click listener whose onClick does nothing, so clicks have no effect.
 */
package com.esri.indoors

import android.view.View

object OnCreateClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
