package com.esri.indoors.fragment

import android.view.View

/**
 * Ignores every click.
 */
internal object NoOpClickListener12 : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
